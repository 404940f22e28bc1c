// Stand-in for the host platform (kd.bos API): the path of an attachment in the file service.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String uid, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachment/" + uid + "/" + fileName;
    }
}
