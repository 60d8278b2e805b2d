// Stand-in for the game's asset download service (version list, version files, client archives), written from the plug-in's calls.
package standin.assets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.Material;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small HTTP server on this machine that serves what the pack generator downloads:
 * <ul>
 *   <li>{@value #MANIFEST_PATH} - the version list: {"versions": [{"id", "type", "url"}]};</li>
 *   <li>/v1/packages/&lt;version&gt;.json - one version: {"downloads": {"client": {"url", "sha1", "size"}}};</li>
 *   <li>/v1/objects/&lt;version&gt;/client.jar - the client archive, a zip with pack.mcmeta and an
 *       item model and definition for every item {@link Material}, written for this stand-in.</li>
 * </ul>
 * Start it with {@link #start(int)} and point the plug-in's setting (system property
 * {@code crucible.vanillaAssets.url} or {@code Generation.VanillaAssets.ManifestURL}) at
 * {@link #manifestUrl(String)}. Every request path is recorded in {@link #requests()}.
 */
public final class AssetsServer {
    public static final String MANIFEST_PATH = "/mc/game/version_manifest_v2.json";
    public static final List<String> VERSIONS = List.of(
            "1.20.6", "1.21.4", "1.21.5", "1.21.6", "1.21.7", "1.21.8", "1.21.9", "1.21.10");

    private static final Map<String, HttpServer> SERVERS = new ConcurrentHashMap<>();
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private AssetsServer() {
    }

    /**
     * Starts a server on the loopback address; port 0 picks a free port.
     *
     * @return the base URL, e.g. "http://127.0.0.1:41234"
     */
    public static synchronized String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> handle(exchange, base));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-assets");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        SERVERS.put(base, server);
        EXECUTORS.put(base, executor);
        return base;
    }

    /** Serves on the port given (default: a free one) until the process ends; prints the version list address. */
    public static void main(String[] args) throws Exception {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[Assets] Serving " + manifestUrl(base));
        Thread.currentThread().join();
    }

    public static String manifestUrl(String baseUrl) {
        return baseUrl + MANIFEST_PATH;
    }

    public static synchronized void stop(String baseUrl) {
        HttpServer server = SERVERS.remove(baseUrl);
        if (server != null) server.stop(0);
        ExecutorService executor = EXECUTORS.remove(baseUrl);
        if (executor != null) executor.shutdownNow();
    }

    /** The paths requested so far, in order, over all servers. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    private static void handle(HttpExchange exchange, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        REQUESTS.add(path);
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(MANIFEST_PATH)) {
                send(exchange, 200, "application/json", manifest(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v1/packages/") && path.endsWith(".json")) {
                String version = path.substring("/v1/packages/".length(), path.length() - ".json".length());
                if (!VERSIONS.contains(version)) {
                    send(exchange, 404, "text/plain", ("unknown version " + version).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", versionFile(base, version).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/v1/objects/") && path.endsWith("/client.jar")) {
                String version = path.substring("/v1/objects/".length(), path.length() - "/client.jar".length());
                if (!VERSIONS.contains(version)) {
                    send(exchange, 404, "text/plain", ("unknown version " + version).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/java-archive", clientArchive(version));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String manifest(String base) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"latest\":{\"release\":\"").append(VERSIONS.get(VERSIONS.size() - 1)).append("\"},\"versions\":[");
        // Newest first, as such lists usually are.
        for (int i = VERSIONS.size() - 1; i >= 0; i--) {
            String v = VERSIONS.get(i);
            sb.append("{\"id\":\"").append(v).append("\",\"type\":\"release\",\"url\":\"")
                    .append(base).append("/v1/packages/").append(v).append(".json\"}");
            if (i > 0) sb.append(',');
        }
        return sb.append("]}").toString();
    }

    static String versionFile(String base, String version) {
        byte[] archive = clientArchive(version);
        return "{\"id\":\"" + version + "\",\"type\":\"release\",\"downloads\":{\"client\":{"
                + "\"url\":\"" + base + "/v1/objects/" + version + "/client.jar\","
                + "\"sha1\":\"" + sha1(archive) + "\",\"size\":" + archive.length + "}}}";
    }

    /**
     * The client archive of a version. Item definitions exist from 1.21.4; from 1.21.6 the paper
     * definition carries "oversized_in_gui" and the player head uses the player_head special
     * model, so those files differ between versions as the real ones do.
     */
    static byte[] clientArchive(String version) {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("pack.mcmeta", "{\"pack\":{\"description\":\"Stand-in client assets " + version + "\",\"pack_format\":" + packFormat(version) + "}}");
        files.put("assets/minecraft/models/item/generated.json", "{\"parent\":\"builtin/generated\"}");
        files.put("assets/minecraft/models/item/handheld.json", "{\"parent\":\"minecraft:item/generated\",\"display\":{\"thirdperson_righthand\":{\"rotation\":[0,-90,55],\"translation\":[0,4,0.5],\"scale\":[0.85,0.85,0.85]}}}");
        boolean definitions = compare(version, "1.21.4") >= 0;
        boolean newer = compare(version, "1.21.6") >= 0;
        // A model (and from 1.21.4 a plain definition) for every item material, plus the bow's pulling
        // models; a few definitions are replaced by their own below.
        List<String> items = new ArrayList<>(List.of("bow_pulling_0", "bow_pulling_1"));
        for (Material material : Material.values()) {
            if (material.isItem()) items.add(material.getKey().getKey());
        }
        for (String item : items) {
            String parent = item.matches("stick|.*_(sword|pickaxe|axe|shovel|hoe)") ? "minecraft:item/handheld" : "minecraft:item/generated";
            files.put("assets/minecraft/models/item/" + item + ".json",
                    "{\"parent\":\"" + parent + "\",\"textures\":{\"layer0\":\"minecraft:item/" + item + "\"}}");
            if (definitions && !item.startsWith("bow_pulling")) files.put("assets/minecraft/items/" + item + ".json", model("minecraft:item/" + item));
        }
        if (definitions) {
            files.put("assets/minecraft/items/paper.json", newer
                    ? "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/paper\"},\"oversized_in_gui\":false}"
                    : model("minecraft:item/paper"));
            files.put("assets/minecraft/items/bow.json", "{\"model\":{\"type\":\"minecraft:condition\",\"property\":\"minecraft:using_item\","
                    + "\"on_false\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/bow\"},"
                    + "\"on_true\":{\"type\":\"minecraft:range_dispatch\",\"property\":\"minecraft:use_duration\",\"scale\":0.05,"
                    + "\"entries\":[{\"threshold\":0.65,\"model\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/bow_pulling_1\"}}],"
                    + "\"fallback\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/bow_pulling_0\"}}}}");
            files.put("assets/minecraft/items/leather_helmet.json", "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/leather_helmet\","
                    + "\"tints\":[{\"type\":\"minecraft:dye\",\"default\":-6265536}]}}");
            files.put("assets/minecraft/items/potion.json", "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/potion\","
                    + "\"tints\":[{\"type\":\"minecraft:potion\",\"default\":-13083194}]}}");
            files.put("assets/minecraft/items/player_head.json", "{\"model\":{\"type\":\"minecraft:special\",\"base\":\"minecraft:item/template_skull\",\"model\":"
                    + (newer ? "{\"type\":\"minecraft:player_head\"}" : "{\"type\":\"minecraft:head\",\"kind\":\"player\"}") + "}}");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                // A client archive also holds code; one class-like entry stands for it and must be left out.
                // Fixed entry times give the same bytes on every call, so the checksum holds.
                ZipEntry code = new ZipEntry("net/standin/Client.class");
                code.setTime(0L);
                zip.putNextEntry(code);
                zip.write(new byte[]{(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
                zip.closeEntry();
                for (Map.Entry<String, String> f : files.entrySet()) {
                    ZipEntry entry = new ZipEntry(f.getKey());
                    entry.setTime(0L);
                    zip.putNextEntry(entry);
                    zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String model(String model) {
        return "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"" + model + "\"}}";
    }

    private static int packFormat(String version) {
        if (compare(version, "1.21") < 0) return 32;
        if (compare(version, "1.21.2") < 0) return 34;
        if (compare(version, "1.21.4") < 0) return 42;
        if (compare(version, "1.21.5") < 0) return 46;
        if (compare(version, "1.21.6") < 0) return 55;
        if (compare(version, "1.21.7") < 0) return 63;
        if (compare(version, "1.21.9") < 0) return 64;
        return 69;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int xi = i < x.length ? Integer.parseInt(x[i]) : 0;
            int yi = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        return 0;
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
