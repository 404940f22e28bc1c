// Stand-in for the host platform (kd.bos API): gives the file services.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
