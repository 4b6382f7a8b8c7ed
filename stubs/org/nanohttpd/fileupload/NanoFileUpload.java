package org.nanohttpd.fileupload;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.nanohttpd.protocols.http.IHTTPSession;

import java.io.IOException;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

/**
 * 替身：NanoHTTPD 3.x 的文件上传 (org.nanohttpd.fileupload.NanoFileUpload)。
 * 交给 nanohttpd-apache-fileupload 2.3.1 的 fi.iki.elonen.NanoFileUpload；3.x 的会话本身就是 2.3.1 的会话。
 * （用组合而不用继承：继承会带进 commons-fileupload 里收 javax.servlet 请求的重载，编译时要 servlet 包。）
 */
public class NanoFileUpload {

    private final fi.iki.elonen.NanoFileUpload upload;

    public NanoFileUpload(FileItemFactory fileItemFactory) {
        upload = new fi.iki.elonen.NanoFileUpload(fileItemFactory);
    }

    /**
     * POST 且 Content-Type 为 multipart/（同 2.3.1 的判断；直接调它会让 javac 去找 javax.servlet 重载）
     */
    public static boolean isMultipartContent(IHTTPSession session) {
        String contentType = session.getHeaders().get("content-type");
        return session.getMethod() == NanoHTTPD.Method.POST && contentType != null
                && contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/");
    }

    public FileItemIterator getItemIterator(IHTTPSession session) throws FileUploadException, IOException {
        return upload.getItemIterator(session);
    }

    public FileItemFactory getFileItemFactory() {
        return upload.getFileItemFactory();
    }
}
