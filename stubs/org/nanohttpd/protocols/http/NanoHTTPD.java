package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.response.Response;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * 替身：NanoHTTPD 3.x 的服务器基类 (org.nanohttpd.protocols.http.NanoHTTPD)。
 * 交给 nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD) 去监听和解析，每个请求转到子类的 handle(IHTTPSession)。
 * （用组合而不用继承：继承会让 2.3.1 的内部类 Response、IHTTPSession 遮住子类导入的同名类。）
 */
public abstract class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return handle(wrap(session));
            }
        };
    }

    /**
     * Abstract here, unlike the 3.x class, where handle runs the added interceptors and then
     * serve, so each subclass must override it.
     */
    public abstract Response handle(IHTTPSession session);

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public boolean isAlive() {
        return server.isAlive();
    }

    public int getListeningPort() {
        return server.getListeningPort();
    }

    /** 把 2.3.1 的会话套上 3.x 的接口名，所有调用原样转过去 */
    private static IHTTPSession wrap(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        return (IHTTPSession) Proxy.newProxyInstance(IHTTPSession.class.getClassLoader(),
                new Class<?>[]{IHTTPSession.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(session, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
