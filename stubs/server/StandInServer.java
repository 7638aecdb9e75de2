/*
 * Stand-in for the servers the maker's SDKs talk to (the app wall's service/*.do, icon and APK
 * downloads, the analytics endpoints, the updater's APK): a local HTTP server on 127.0.0.1, on the
 * JDK's com.sun.net.httpserver. It answers from the data it is given, a folder whose files stand at
 * the request paths (served with Content-Length and Range), and keeps every request it received.
 * A test or the README's start starts it; the app reaches it through settings only (useAsProxy for
 * http:// hosts that the code names, or a URL in the app's own config files).
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer implements Closeable {

    /** A request as it arrived. */
    public static final class Received {
        public final String method, path;
        public final Headers headers;
        public final byte[] body;

        Received(String method, String path, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer http;
    private final File root;
    /**
     * Handlers add from the server's thread while a test reads, so the list must tolerate
     * concurrent reads and writes.
     */
    public final List<Received> received = new CopyOnWriteArrayList<>();

    /** Serves the files under root, each at its path below it (/service/toolSearch.do: root/service/toolSearch.do). */
    public StandInServer(File root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port, which port() then reports; backlog 0 takes the
        // system default. Binding to loopback keeps the server off other interfaces.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Sends the JVM's http:// requests (HttpURLConnection) to this server, whatever host they name. */
    public StandInServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        // An empty list makes even localhost and 127.* hosts go through the proxy, which the JDK's
        // default exclusions would skip.
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    /** The requests received at this path. */
    public List<Received> received(String path) {
        List<Received> at = new CopyOnWriteArrayList<>();
        for (Received r : received) if (r.path.equals(path)) at.add(r);
        return at;
    }

    @Override
    public void close() {
        // Clears the proxy only while it still names this server, so closing one server does not
        // unset the settings of a later one.
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the file lookup, so requests that get 404 are kept too.
            received.add(new Received(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), in.readAllBytes()));
            File file = new File(root, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length(), from = 0, to = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            // Only the single forms "bytes=N-" and "bytes=N-M" are matched; any other Range header
            // gets the whole file with 200.
            if (m != null && m.matches()) {
                from = Long.parseLong(m.group(1));
                // The end is clipped to the last byte: a 1000-byte file asked for bytes=900-2000
                // gives 900-999/1000, 100 bytes.
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                // A start past the end, e.g. bytes=1000- on 1000 bytes, gets 416.
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long count = to - from + 1;
            // Here -1 means no body, while 0 would mean chunked; an empty file therefore sends
            // none.
            exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
            try (RandomAccessFile data = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                data.seek(from);
                byte[] buffer = new byte[8192];
                for (int n; count > 0 && (n = data.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= n) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
