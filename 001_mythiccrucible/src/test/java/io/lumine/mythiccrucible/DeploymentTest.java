/*
 * Starts one server with a local vanilla-assets server and self-hosted deployment, then generates
 * the zipped pack. It then runs nine ordered steps; each rewrites config-generation.yml,
 * regenerates the pack and checks how it is served and sent. State carries across steps: the same
 * plug-in instance, players who joined earlier, and the deployment settings, which a step restores
 * when a later step needs the old values. Served or uploaded bytes are compared with the local
 * zip, and URLs with its SHA-1 in lower-case hex. The S3 steps run against an in-memory blob store
 * behind an S3 proxy, and the pack-host steps against a local pack host.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythiccrucible.generation.deploy.DeploymentManager;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.resource.ResourcePackStatus;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.options.PutOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.assets.AssetsServer;
import standin.mcpacks.PackHostServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The generated zip is deployed (self-hosted, S3, pack host) and sent to players. One server, settings changed between steps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeploymentTest {

    @TempDir
    static File dir;

    static Server server;
    static String assets;
    static String selfUrl;

    @BeforeAll
    static void start() throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.WARN);
        // Port 0 lets the assets server take any free port; the returned value is later used to
        // get its manifest URL and to stop it.
        assets = AssetsServer.start(0);
        System.setProperty("crucible.vanillaAssets.url", AssetsServer.manifestUrl(assets));
        // The port is picked before start because the self-host port and the public URL must both
        // name it in the config written next.
        int port = freePort();
        selfUrl = "http://localhost:" + port;
        // Startup generation is off and every overlay is excluded. The pack is generated once by
        // hand below, zipped, self-hosted on the chosen port and sent on join with a forced
        // prompt.
        TestServer.write(TestServer.hostFolder(dir), "config-generation.yml", "Generation:\n"
                + "  GenerateOnStartup: false\n  ZipPack: true\n  ExcludeOverlays: ['*']\n"
                + "  Deployment:\n    Enabled: true\n    Type: SELFHOST\n    SelfHosting:\n      Port: " + port + "\n"
                + "    AutoSend:\n      Enabled: true\n      PublicURL: " + selfUrl + "\n      Prompt: Take it\n      Force: true\n");
        server = TestServer.start(dir);
        generate();
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        AssetsServer.stop(assets);
    }

    static int freePort() throws IOException {
        // Binding to port 0 lets the system pick a free port; the socket is closed on return, so
        // the caller can bind that port or use it as an address where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static DeploymentManager deployment() {
        return MythicCrucible.inst().getPackGenerationManager().getDeploymentManager();
    }

    static File zip() {
        return MythicCrucible.inst().getPackGenerationManager().getZippedOutput();
    }

    /** Generates (on this thread, as the async startup run does), then lets the async deploy and the resend 40 ticks later run. */
    static void generate() {
        MythicCrucible.inst().getPackGenerationManager().generatePack(Bukkit.getConsoleSender());
        assertTrue(zip().isFile(), "generation wrote no zip");
        // 45 ticks cover the resend scheduled 40 ticks after deployment, with a few to spare.
        server.tick(45);
    }

    static void set(Map<String, Object> values) throws IOException {
        File file = new File(TestServer.hostFolder(dir), "config-generation.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Keys are relative to Generation.Deployment, and dotted keys such as AutoSend.Prompt
        // create nested sections.
        values.forEach((k, v) -> yaml.set("Generation.Deployment." + k, v));
        // The modification time is set 2000 ms past its earlier value after the save, so each call
        // leaves the file with a strictly later timestamp.
        long before = file.lastModified();
        yaml.save(file);
        file.setLastModified(before + 2000);
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // A non-200 answer comes back as the text HTTP <code>, so a missing file shows as a
        // readable mismatch; a refused connection still throws, which the last step relies on.
        if (c.getResponseCode() != 200) return ("HTTP " + c.getResponseCode()).getBytes(StandardCharsets.UTF_8);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String sha1(byte[] data) throws Exception {
        // HexFormat.of() gives lower-case hex, the form the pack URLs and the stored hash file are
        // compared against.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    @Test
    @Order(1)
    void selfHostServesOnlyThePackZip() throws Exception {
        // The query string does not affect the match on the path, and any other path answers 404.
        assertArrayEquals(Files.readAllBytes(zip().toPath()), get(selfUrl + "/resource_pack.zip?hash=x"));
        assertEquals("HTTP 404", new String(get(selfUrl + "/other.zip"), StandardCharsets.UTF_8));
    }

    @Test
    @Order(2)
    void joiningPlayerIsSentThePackWithHash() throws Exception {
        Player player = server.joinPlayer("Steve");
        server.tick(1);
        String sha1 = sha1(Files.readAllBytes(zip().toPath()));
        // The URL carries the hash as a query parameter; the prompt Take it and required true come
        // from the AutoSend settings.
        assertEquals(List.of(new Player.SentResourcePack(selfUrl + "/resource_pack.zip?hash=" + sha1, sha1, "Take it", true)),
                player.getSentResourcePacks());
    }

    @Test
    @Order(3)
    void regenerationSendsTheChangedPromptAndForce() throws Exception {
        set(Map.of("AutoSend.Prompt", "New pack", "AutoSend.Force", false));
        generate();
        Player player = server.joinPlayer("Bob");
        server.tick(1);
        Player.SentResourcePack sent = player.getSentResourcePacks().get(0);
        assertEquals("New pack", sent.prompt());
        assertFalse(sent.required());
        set(Map.of("AutoSend.Prompt", "Take it", "AutoSend.Force", true));
    }

    @Test
    @Order(4)
    void duringConfigurationTheListenerSendsAndWaits() throws Exception {
        set(Map.of("AutoSend.DuringConfiguration", true));
        generate();
        String sha1 = sha1(Files.readAllBytes(zip().toPath()));
        // The connection is built directly, as for a client in the configuration phase.
        PlayerConfigurationConnection connection = new PlayerConfigurationConnection(UUID.randomUUID(), "Alex");
        // The event is fired on its own thread because the listener blocks it until the client
        // answers.
        Thread configure = new Thread(() -> Bukkit.getPluginManager().callEvent(new AsyncPlayerConnectionConfigureEvent(connection)));
        configure.start();
        assertTrue(connection.awaitResourcePacks(1, 5000));
        ResourcePackRequest request = connection.getSentResourcePacks().get(0);
        ResourcePackInfo info = request.packs().get(0);
        assertEquals(selfUrl + "/resource_pack.zip?hash=" + sha1, info.uri().toString());
        assertEquals(sha1, info.hash());
        assertTrue(request.required());
        // After 300 ms the thread must still be waiting; only respond(SUCCESSFULLY_LOADED)
        // releases it.
        configure.join(300);
        assertTrue(configure.isAlive(), "the configuration phase must wait for the client's answer");
        connection.respond(ResourcePackStatus.SUCCESSFULLY_LOADED);
        configure.join(5000);
        assertFalse(configure.isAlive());
        // Not sent a second time on join.
        assertTrue(server.joinPlayer("Alex").getSentResourcePacks().isEmpty());
        set(Map.of("AutoSend.DuringConfiguration", false));
    }

    static S3Proxy s3proxy(BlobStore store) throws Exception {
        // The packs container must exist before any upload; the proxy listens on port 0 and checks
        // AWS V2 or V4 signatures against the keys access and secret.
        store.createContainerInLocation(null, "packs");
        S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://localhost:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build();
        proxy.start();
        return proxy;
    }

    @Test
    @Order(5)
    void s3StoresZipAndHashAndReadsTheHashBack() throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        BlobStore store = context.getBlobStore();
        S3Proxy proxy = s3proxy(store);
        try {
            String endpoint = "http://localhost:" + proxy.getPort();
            set(Map.of("Type", "S3", "AutoSend.PublicURL", endpoint + "/packs",
                    "S3.Authentication.Endpoint", endpoint, "S3.Authentication.AccessKey", "access",
                    "S3.Authentication.SecretKey", "secret", "S3.Storage.Key", "crucible/pack", "S3.Storage.PathStyle", true));
            // The storage key crucible/pack becomes the objects crucible/pack.zip and
            // crucible/pack.zip.hash, and path-style addressing puts the bucket in the path under
            // the proxy's single endpoint.
            generate();
            byte[] zipBytes = Files.readAllBytes(zip().toPath());
            try (InputStream in = store.getBlob("packs", "crucible/pack.zip").getPayload().openStream()) {
                assertArrayEquals(zipBytes, in.readAllBytes());
            }
            try (InputStream in = store.getBlob("packs", "crucible/pack.zip.hash").getPayload().openStream()) {
                assertEquals(sha1(zipBytes), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The pack URL is the public URL followed by the object key:
            // endpoint/packs/crucible/pack.zip.
            assertEquals(endpoint + "/packs/crucible/pack.zip", deployment().getPackURL());

            // Another server deployed a newer pack; this one has no local zip and reads the hash from the bucket.
            String other = sha1("other".getBytes(StandardCharsets.UTF_8));
            // The hash blob is overwritten and the local zip deleted, so updateHash can only take
            // the hash from the bucket; one tick lets its result apply.
            store.putBlob("packs", store.blobBuilder("crucible/pack.zip.hash").payload(other).build(),
                    new PutOptions().setBlobAccess(BlobAccess.PUBLIC_READ));
            Files.delete(zip().toPath());
            deployment().updateHash();
            server.tick(1);
            assertEquals(other, HexFormat.of().formatHex(deployment().getHash()));
        } finally {
            proxy.stop();
            context.close();
        }
    }

    @Test
    @Order(6)
    void mcpacksUploadGivesThePackUrl() throws Exception {
        PackHostServer host = PackHostServer.start(0);
        try {
            set(Map.of("Type", "MCPACKS", "MCPacks.URL", host.getBaseUrl()));
            generate();
            byte[] zipBytes = Files.readAllBytes(zip().toPath());
            // The pack host names the upload after its SHA-1, base/packs/<sha1>.zip, and
            // downloading that URL returns the same bytes.
            assertEquals(host.getBaseUrl() + "/packs/" + sha1(zipBytes) + ".zip", deployment().getPackURL());
            assertArrayEquals(zipBytes, get(deployment().getPackURL()));
        } finally {
            host.stop();
        }
    }

    @Test
    @Order(7)
    void sendOnUpdateResendsToOnlinePlayers() throws Exception {
        // Steve joined in step 2 and is still online.
        Player steve = server.getPlayerExact("Steve");
        PackHostServer host = PackHostServer.start(0);
        try {
            set(Map.of("MCPacks.URL", host.getBaseUrl(), "AutoSend.SendOnUpdate", true));
            // The count taken before regeneration is the index at which the single new send must
            // appear.
            int before = steve.getSentResourcePacks().size();
            generate();
            String sha1 = sha1(Files.readAllBytes(zip().toPath()));
            assertEquals(before + 1, steve.getSentResourcePacks().size());
            assertEquals(host.getBaseUrl() + "/packs/" + sha1 + ".zip?hash=" + sha1,
                    steve.getSentResourcePacks().get(before).url());
        } finally {
            host.stop();
            set(Map.of("AutoSend.SendOnUpdate", false));
        }
    }

    @Test
    @Order(8)
    void s3FailuresAreLoggedAndTheServerGoesOn() throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        S3Proxy proxy = s3proxy(context.getBlobStore());
        try {
            String endpoint = "http://localhost:" + proxy.getPort();
            set(Map.of("Type", "S3", "S3.Authentication.Endpoint", endpoint, "S3.Authentication.SecretKey", "wrong"));
            generate();
            assertTrue(TestServer.console().contains("S3: upload failed for bucket=packs key=crucible/pack.zip: S3Exception"));
            assertTrue(context.getBlobStore().list("packs").isEmpty());

            set(Map.of("S3.Authentication.Endpoint", "http://localhost:" + freePort(), "S3.Authentication.SecretKey", "secret"));
            generate();
            assertTrue(TestServer.console().contains("S3: upload failed for bucket=packs key=crucible/pack.zip: SdkClientException"));
        } finally {
            proxy.stop();
            context.close();
        }
        // After both failures the server keeps running, and a new player is still sent exactly one
        // pack.
        Player late = server.joinPlayer("Late");
        server.tick(1);
        assertEquals(1, late.getSentResourcePacks().size());
    }

    @Test
    @Order(9)
    void stopClosesTheSelfHostPort() throws Exception {
        set(Map.of("Type", "SELFHOST"));
        generate();
        assertArrayEquals(Files.readAllBytes(zip().toPath()), get(selfUrl + "/resource_pack.zip"));
        TestServer.stop();
        assertThrows(ConnectException.class, () -> get(selfUrl + "/resource_pack.zip"));
    }
}
