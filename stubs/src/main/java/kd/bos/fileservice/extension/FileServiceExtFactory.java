// Stand-in for the host platform (kd.bos API): the image file service's extension, which maps a stored
// picture value to the path the attachment file service serves it under (the same path here).
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    public static FileServiceExt getImageFileServiceExt() {
        return path -> path;
    }

    public interface FileServiceExt {

        String getRealPath(String path);
    }
}
