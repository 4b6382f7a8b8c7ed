/*
 * Serves files from one root directory under a single path prefix over plain HTTP and TLS at the
 * same time, with both servers sharing one handler and one cached thread pool. start loads a
 * PKCS12 key store with the fixed password before binding, and stop shuts both servers down. Each
 * request strips leading slashes from the name and answers 404 for anything that is not a regular
 * file inside the root. On an existing file it answers 405 for methods other than GET and HEAD;
 * otherwise it streams the file. A single satisfiable byte range gets 206 with Content-Range and
 * an unsatisfiable one gets 416, while a header the pattern rejects is ignored, so the whole file
 * goes out with 200.
 */
package filehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 替身：代码里写死的两个下载站（字体 https://www.reader-fonts.example/static/font/ ，
 * 语音数据 http://files.example/static/font/ ）。本机的静态文件服务器：把一个目录放在 /static/font/ 下，
 * http 在 80 端口，https 在 443 端口（证书是 filehost/server.p12 里给这两个主机名的自签名证书）。
 * 支持 GET、HEAD 和单段 Range（分段下载、断点续传用）。
 * 让应用连到这里靠 JVM 设置：-Djdk.net.hosts.file=stubs/filehost/hosts 和
 * -Djavax.net.ssl.trustStore=stubs/filehost/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit 。
 * 命令行：java stubs/filehost/StaticFileServer.java [目录] [keystore]（在项目根目录下运行）。
 */
public class StaticFileServer {

    public static final String PATH = "/static/font/";
    public static final String DEFAULT_ROOT = "stubs/filehost/static/font";
    public static final String DEFAULT_KEYSTORE = "stubs/filehost/server.p12";
    public static final String PASSWORD = "changeit";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File root;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public StaticFileServer(File root) {
        this.root = root;
    }

    /** 在 80 和 443 端口启动 */
    public void start(File keyStore) throws IOException, GeneralSecurityException {
        start(80, 443, keyStore);
    }

    public synchronized void start(int httpPort, int httpsPort, File keyStore)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool();
        HttpHandler handler = this::handle;
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext(PATH, handler);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(PATH, handler);
        https.setExecutor(executor);
        http.start();
        https.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            http = null;
            https = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            // 代码里的地址是 .../static/font//名字，多出的斜杠去掉
            String name = exchange.getRequestURI().getPath().substring(PATH.length()).replaceAll("^/+", "");
            File file = new File(root, name);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    // bytes=-N：最后 N 个字节
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
            try (RandomAccessFile in = new RandomAccessFile(file, "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                while (count > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    count -= n;
                }
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : DEFAULT_ROOT);
        File keyStore = new File(args.length > 1 ? args[1] : DEFAULT_KEYSTORE);
        new StaticFileServer(root).start(keyStore);
        System.out.println("Serving " + root.getAbsolutePath() + " at http://files.example" + PATH
                + " and https://www.reader-fonts.example" + PATH);
    }
}
