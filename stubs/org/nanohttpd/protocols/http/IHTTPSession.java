package org.nanohttpd.protocols.http;

import fi.iki.elonen.NanoHTTPD;

/**
 * 替身：NanoHTTPD 3.x 的请求会话接口 (org.nanohttpd.protocols.http.IHTTPSession)。
 * 就是 nanohttpd 2.3.1 的 fi.iki.elonen.NanoHTTPD.IHTTPSession，换成 3.x 的包名。
 */
public interface IHTTPSession extends NanoHTTPD.IHTTPSession {
}
