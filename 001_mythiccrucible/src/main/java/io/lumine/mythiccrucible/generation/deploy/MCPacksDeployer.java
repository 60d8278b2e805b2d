package io.lumine.mythiccrucible.generation.deploy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.generation.GenerationLog;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the pack zip to the pack-hosting service and takes the download URL it answers.
 * Settings are read under Generation.Deployment.MCPacks.
 * <p>
 * The upload is one POST of the raw zip to {@code <URL>/upload} with the zip's SHA-1 (hex) in the
 * {@code X-Pack-SHA1} header. The service answers a JSON object whose {@code url} is where the
 * pack can be downloaded, and whose {@code sha1} is the hash of what it stored.
 */
public class MCPacksDeployer implements PackDeployer, PropertyHolder {

    private static final StringProp URL = Property.String(Scope.GENERATION, "URL", "");
    private static final IntProp TIMEOUT = Property.Int(Scope.GENERATION, "Timeout", 60);

    private final DeploymentManager manager;
    // The client's threads live in this pool, so close() can release them.
    private final ExecutorService executor;
    private final HttpClient client;

    public MCPacksDeployer(DeploymentManager manager) {
        this.manager = manager;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "MCPacks-Upload");
            thread.setDaemon(true);
            return thread;
        });
        this.client = HttpClient.newBuilder()
                .executor(this.executor)
                .connectTimeout(Duration.ofSeconds(Math.max(1, TIMEOUT.get(this))))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public DeploymentResult deployPack(File file) {
        String service = URL.get(this);
        if (service == null || service.isBlank()) {
            GenerationLog.error("MCPacks: no service address set at " + getPropertyNode() + ".URL", (Throwable) null);
            return null;
        }
        while (service.endsWith("/")) service = service.substring(0, service.length() - 1);

        // The hash is taken before the upload; without it nothing is sent.
        byte[] hash;
        try {
            hash = manager.calculateSHA1(file);
        } catch (Throwable ex) {
            GenerationLog.error("Failed to calculate resource pack hash " + file.getAbsolutePath(), ex);
            return null;
        }
        String hashHex = manager.bytesToHex(hash);

        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(service + "/upload"))
                    .timeout(Duration.ofSeconds(Math.max(1, TIMEOUT.get(this))))
                    .header("Content-Type", "application/zip")
                    .header("X-Pack-SHA1", hashHex)
                    .POST(HttpRequest.BodyPublishers.ofFile(file.toPath()))
                    .build();
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            GenerationLog.error("MCPacks: upload interrupted for " + file.getAbsolutePath(), ex);
            return null;
        } catch (Throwable ex) {
            GenerationLog.error("MCPacks: upload failed to " + service, ex);
            return null;
        }

        if (response.statusCode() / 100 != 2) {
            GenerationLog.error("MCPacks: upload rejected by " + service + " (HTTP " + response.statusCode() + "): " + response.body(), (Throwable) null);
            return null;
        }

        String downloadUrl;
        try {
            JsonElement body = JsonParser.parseString(response.body());
            JsonObject json = body.getAsJsonObject();
            JsonElement url = json.get("url");
            if (url == null || url.isJsonNull() || url.getAsString().isBlank()) {
                GenerationLog.error("MCPacks: the answer of " + service + " holds no download url: " + response.body(), (Throwable) null);
                return null;
            }
            downloadUrl = url.getAsString();
            // A stored hash that differs from ours means the pack arrived damaged.
            JsonElement stored = json.get("sha1");
            if (stored != null && !stored.isJsonNull() && !hashHex.equalsIgnoreCase(stored.getAsString().trim())) {
                GenerationLog.error("MCPacks: the service stored a pack with SHA-1 " + stored.getAsString() + ", expected " + hashHex, (Throwable) null);
                return null;
            }
        } catch (Throwable ex) {
            GenerationLog.error("MCPacks: unreadable answer from " + service + ": " + response.body(), ex);
            return null;
        }

        return DeploymentResult.of(downloadUrl, hash);
    }

    @Override
    public void close() {
        // The client can't upload after this.
        executor.shutdownNow();
    }

    @Override
    public String getPropertyNode() {
        return "Generation.Deployment.MCPacks";
    }

}
