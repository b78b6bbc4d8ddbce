package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the HTTP servers the app talks to: hosts of remote M3U lists and audio files, and a
 * live-stream server (SHOUTcast v1 style) with its /7.html status page. It listens on 127.0.0.1,
 * serves the real files of a folder, and streams one of them live, looping, to each client. The
 * status page is computed from what it serves: the clients connected to the stream now, their
 * peak, the listener limit, the streamed WAV file's bitrate and its title (INFO/INAM tag, else its
 * name).
 */
public final class StubServer {

    private final HttpServer server;
    private final File root;
    private final int maxListeners;
    private final Map<String, Integer> listeners = new HashMap<>();
    private String streamPath;
    private int current;
    private int peak;

    private StubServer(HttpServer server, File root, int maxListeners) {
        this.server = server;
        this.root = root;
        this.maxListeners = maxListeners;
    }

    /** Serves the files under root at 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port, File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(http, root, 32);
        http.createContext("/", stub::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Serves the file at this path (under root) as the server's live stream, looping. */
    public StubServer stream(String path) {
        streamPath = path;
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html") && streamPath != null) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(streamPath)) {
                stream(exchange, new File(root, path));
            } else {
                File file = new File(root, path);
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusPage() throws IOException {
        File file = new File(root, streamPath);
        return "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + listeners.size() + ","
            + bitrate(file) + "," + title(file) + "</body></html>";
    }

    private void stream(HttpExchange exchange, File file) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (current >= maxListeners) {
                send(exchange, 503, "text/plain", "Server Full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            current++;
            peak = Math.max(peak, current);
            listeners.merge(client, 1, Integer::sum);
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(data);
                out.flush();
            }
        } catch (IOException clientLeft) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String path) {
        if (path.endsWith(".m3u")) return "audio/x-mpegurl";
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** kbit/s from a WAV header's byte rate; 0 for other files. */
    private static int bitrate(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[32];
            if (in.read(head) < 32 || !new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return 0;
            return (int) (littleEndian(head, 28) * 8 / 1000);
        }
    }

    /** The INFO/INAM title of a RIFF file, else the file name without its extension. */
    private static String title(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        for (int i = 12; i + 8 <= data.length; ) {
            String id = new String(data, i, 4, StandardCharsets.US_ASCII);
            int size = (int) littleEndian(data, i + 4);
            if (id.equals("LIST") && new String(data, i + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                for (int j = i + 12; j + 8 <= i + 8 + size; j += 8 + ((int) littleEndian(data, j + 4) + 1 & ~1)) {
                    if (new String(data, j, 4, StandardCharsets.US_ASCII).equals("INAM")) {
                        return new String(data, j + 8, (int) littleEndian(data, j + 4), StandardCharsets.UTF_8).replace("\0", "");
                    }
                }
            }
            i += 8 + (size + 1 & ~1);
        }
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static long littleEndian(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
