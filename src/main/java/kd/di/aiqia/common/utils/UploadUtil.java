/*
 * Stores an input stream in the attachment file service and records a stored file as a
 * bos_attachment row tied to a form id, a record id and an attachment panel. upload builds a
 * tenant- and account-scoped name made unique by a random UUID and returns the service's result.
 * bindAttachment saves one row per call, with the size read from the file service and the creator
 * taken from the current user.
 */
package kd.di.aiqia.common.utils;

import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;

/** Uploads attachments and binds them to records. */
public class UploadUtil {

    public static String upload(String fileName, InputStream in) {
        RequestContext ctx = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(ctx.getTenantId(), ctx.getAccountId(),
            UUID.randomUUID().toString().replace("-", ""), fileName);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }

    public static void bindAttachment(String formId, String pkId, String fileUrl, String attachKey, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        a.set("fbilltype", formId);
        a.set("finterid", pkId);
        a.set("fattachmentpanel", attachKey);
        a.set("ffileid", fileUrl);
        // Without a given name, the text after the last slash is used; a URL with no slash is kept
        // whole, because lastIndexOf gives -1 and substring then starts at 0.
        a.set("fattachmentname", fileName != null ? fileName : fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
        // The size is asked of the file service rather than passed in, so it reflects the file
        // stored at fileUrl.
        a.set("fattachmentsize", fileService.getFileSize(fileUrl));
        a.set("fcreatetime", new Date());
        a.set("fcreatemen", RequestContext.get().getCurrUserId());
        // The row is built in memory and written only by this save.
        SaveServiceHelper.save(new DynamicObject[]{a});
    }
}
