/*
 * Only the plain-string factory is offered here, whereas NanoHTTPD 3.x also has overloads that
 * take a status, a MIME type, or chunked data.
 */
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 替身：NanoHTTPD 3.x 的应答 (org.nanohttpd.protocols.http.response.Response)。
 * 就是 nanohttpd 2.3.1 的 fi.iki.elonen.NanoHTTPD.Response，换成 3.x 的包名。
 */
public class Response extends NanoHTTPD.Response {

    protected Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    /** 200，UTF-8 的 HTML 正文 */
    public static Response newFixedLengthResponse(String msg) {
        byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
        return new Response(Status.OK, NanoHTTPD.MIME_HTML + "; charset=UTF-8",
                new ByteArrayInputStream(bytes), bytes.length);
    }
}
