// Stand-in for the host platform (kd.bos API): a file to upload, with its name, path and content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
