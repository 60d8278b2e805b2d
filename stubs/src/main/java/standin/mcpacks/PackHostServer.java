// Stand-in for the pack-hosting service (the plug-in's pack upload), written from the plug-in's calls.
package standin.mcpacks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on this machine that takes the plug-in's pack uploads and serves them back.
 * <ul>
 *   <li>{@code POST /upload} - body: the pack zip; optional header {@code X-Pack-SHA1} (hex) is
 *       checked against the body. Stores the bytes and answers
 *       {@code {"url": "<base>/packs/<sha1>.zip", "sha1": "<sha1>", "size": n}}.</li>
 *   <li>{@code GET /packs/<sha1>.zip} (any query) - the stored bytes; unknown paths answer 404.</li>
 * </ul>
 * Start it with {@link #start(int)} and point {@code Generation.Deployment.MCPacks.URL} at
 * {@link #getBaseUrl()}; or run {@code java -cp <stubs jar> standin.mcpacks.PackHostServer [port]}.
 */
public final class PackHostServer {
    private static final String UPLOAD_PATH = "/upload";
    private static final String PACKS_PREFIX = "/packs/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, byte[]> packs = new ConcurrentHashMap<>();

    private PackHostServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on localhost; port 0 takes any free port. */
    public static PackHostServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "PackHost");
            thread.setDaemon(true);
            return thread;
        });
        PackHostServer host = new PackHostServer(http, executor);
        http.createContext("/", host::handle);
        http.setExecutor(executor);
        http.start();
        return host;
    }

    /** e.g. {@code http://127.0.0.1:41234} (no trailing slash). */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (UPLOAD_PATH.equals(path)) {
                if (!"POST".equals(method)) {
                    send(exchange, 405, "text/plain", "Use POST");
                    return;
                }
                upload(exchange);
            } else if (path.startsWith(PACKS_PREFIX) && ("GET".equals(method) || "HEAD".equals(method))) {
                byte[] data = packs.get(path.substring(PACKS_PREFIX.length()));
                if (data == null) {
                    send(exchange, 404, "text/plain", "Not Found");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } else {
                send(exchange, 404, "text/plain", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        // A pack is a zip: it starts with a local file header "PK\3\4".
        if (body.length < 4 || body[0] != 'P' || body[1] != 'K' || body[2] != 3 || body[3] != 4) {
            send(exchange, 400, "application/json", "{\"error\":\"the body is not a zip\"}");
            return;
        }
        String sha1 = sha1Hex(body);
        String claimed = exchange.getRequestHeaders().getFirst("X-Pack-SHA1");
        if (claimed != null && !claimed.trim().equalsIgnoreCase(sha1)) {
            send(exchange, 400, "application/json", "{\"error\":\"SHA-1 mismatch\",\"sha1\":\"" + sha1 + "\"}");
            return;
        }
        String name = sha1 + ".zip";
        packs.put(name, body);
        String url = baseFor(exchange) + PACKS_PREFIX + name;
        send(exchange, 200, "application/json",
                "{\"url\":\"" + url + "\",\"sha1\":\"" + sha1 + "\",\"size\":" + body.length + "}");
    }

    /** The address the client used (its Host header), so the answered URL reaches it back. */
    private String baseFor(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) return getBaseUrl();
        return "http://" + host.trim();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha1Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server until the process is ended; the first argument is the port (default 0). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PackHostServer host = start(port);
        System.out.println("Pack host listening at " + host.getBaseUrl() + " (upload: POST " + host.getBaseUrl() + UPLOAD_PATH + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        new CountDownLatch(1).await();
    }
}
