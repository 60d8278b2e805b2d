/*
 * Fetches a game version's client assets and caches them as a zip. downloadResourcePack runs under
 * one lock and returns the cached zip when one exists. Otherwise it reads the version list from
 * manifestUrl(), follows the matching entry to that version's description JSON, downloads the
 * client archive to a .download file and checks its SHA-1 when one is given. It then copies only
 * assets/ and pack.mcmeta into a .part zip with extractAssets and moves that zip onto the cache
 * name. Once the response has arrived, the downloaded archive is deleted whatever happens next,
 * and any failure is logged and yields null.
 */
package io.lumine.mythiccrucible.utils.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersion;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Gets the game's own client assets (item definitions, models...) of a version, which the pack
 * generator extends instead of replacing.
 * <p>
 * The version list is read from the address in {@code Generation.VanillaAssets.ManifestURL}
 * (config-generation.yml), or from the system property {@value #URL_PROPERTY}, which wins. The
 * list names each version's description file, which names its client archive. Only the archive's
 * {@code assets/} part (and pack.mcmeta) is kept, as
 * {@code <plugin data>/cache/vanilla/<version>.zip}; a cached archive is never fetched again.
 */
public final class VanillaResourcePackGetter {
    /**
     * A non-blank value of this system property is trimmed and used in place of the config
     * setting.
     */
    public static final String URL_PROPERTY = "crucible.vanillaAssets.url";
    public static final String DEFAULT_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * Read by manifestUrl() under the "Generation" section; the default applies when the setting
     * is missing or blank.
     */
    private static final StringProp MANIFEST_URL = Property.String(Scope.GENERATION, "VanillaAssets.ManifestURL", DEFAULT_MANIFEST_URL);

    /**
     * Used both as the connect timeout and as the request timeout for the two JSON fetches; the
     * archive download gets five minutes instead.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Serialises every download, so two callers for the same version cannot write the same
     * .download and .part files at once, and the second caller finds the finished cache file.
     */
    private static final Object LOCK = new Object();

    private VanillaResourcePackGetter() {
    }

    /**
     * Only builds the cache path; the file may not exist yet.
     */
    public static File getAssetsFile(MinecraftVersion version) {
        return new File(cacheFolder(), version.getVersion() + ".zip");
    }

    /**
     * The cached archive of the version, fetched first if missing. Null (with the cause logged)
     * when the version is unknown to the list or the download fails.
     */
    public static File downloadResourcePack(MinecraftVersion version) {
        synchronized (LOCK) {
            File target = getAssetsFile(version);
            // An empty file counts as missing and is fetched again; any non-empty file is trusted
            // as a finished archive.
            if (target.isFile() && target.length() > 0) return target;
            String manifestUrl = manifestUrl();
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
                URI manifestUri = URI.create(manifestUrl);
                JsonObject manifest = getJson(client, manifestUri);
                URI versionUri = null;
                // The first entry whose id equals the version string wins. Its url is resolved
                // against the list's address, so a relative url in the list still works.
                for (JsonElement v : manifest.getAsJsonArray("versions")) {
                    JsonObject entry = v.getAsJsonObject();
                    if (version.getVersion().equals(entry.get("id").getAsString())) {
                        versionUri = manifestUri.resolve(entry.get("url").getAsString());
                        break;
                    }
                }
                // An unknown version is logged but not thrown, so it skips the generic failure
                // message below.
                if (versionUri == null) {
                    MythicLogger.error("Version " + version.getVersion() + " is not in the version list at " + manifestUrl);
                    return null;
                }
                // A description without downloads.client or its url throws here and ends in the
                // catch-all below, which returns null.
                JsonObject clientDownload = getJson(client, versionUri).getAsJsonObject("downloads").getAsJsonObject("client");
                URI clientUri = versionUri.resolve(clientDownload.get("url").getAsString());
                // The checksum is optional; without it the archive is accepted unchecked.
                String sha1 = clientDownload.has("sha1") ? clientDownload.get("sha1").getAsString() : null;

                target.getParentFile().mkdirs();
                // The archive goes to a temporary name beside the cache file, so the cache name
                // never holds a raw client jar.
                File download = new File(target.getParentFile(), version.getVersion() + ".download");
                HttpResponse<java.nio.file.Path> response = client.send(
                        HttpRequest.newBuilder(clientUri).timeout(Duration.ofMinutes(5)).GET().build(),
                        HttpResponse.BodyHandlers.ofFile(download.toPath()));
                try {
                    if (response.statusCode() != 200) {
                        throw new IOException("HTTP " + response.statusCode() + " for " + clientUri);
                    }
                    // HexFormat writes lowercase hex, so the comparison ignores case to accept an
                    // uppercase checksum too.
                    if (sha1 != null && !sha1.equalsIgnoreCase(sha1Of(download))) {
                        throw new IOException("Checksum mismatch for " + clientUri);
                    }
                    // Assets are written to a .part file first and only renamed onto the cache
                    // name once complete. A failed extraction therefore never leaves a non-empty
                    // file that the check above would treat as cached.
                    File assets = new File(target.getParentFile(), version.getVersion() + ".part");
                    int entries = extractAssets(download, assets);
                    // Zero counted files means the archive had no assets. The empty .part is
                    // removed so it is not mistaken for a result.
                    if (entries == 0) {
                        Files.deleteIfExists(assets.toPath());
                        throw new IOException("No assets in the client archive " + clientUri);
                    }
                    Files.move(assets.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(download.toPath());
                }
                return target;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                GenerationLog.error("Interrupted while downloading the vanilla assets of " + version.getVersion(), e);
                return null;
            } catch (Exception e) {
                GenerationLog.error("Failed to download the vanilla assets of " + version.getVersion() + " from " + manifestUrl, e);
                return null;
            }
        }
    }

    /**
     * The system property, else the config setting, else the public address.
     */
    static String manifestUrl() {
        String fromProperty = System.getProperty(URL_PROPERTY);
        if (fromProperty != null && !fromProperty.isBlank()) return fromProperty.trim();
        try {
            // Throwable is caught because reading config can fail outright when no host is
            // running, not just return null.
            String fromConfig = MANIFEST_URL.get("Generation");
            if (fromConfig != null && !fromConfig.isBlank()) return fromConfig.trim();
        } catch (Throwable ignored) {
            // no config readable (no host): the default applies
        }
        return DEFAULT_MANIFEST_URL;
    }

    private static File cacheFolder() {
        MythicCrucible plugin = MythicCrucible.inst();
        // Without a plugin instance the cache falls back to plugins/MythicCrucible under the
        // working directory.
        File dataFolder = plugin != null ? plugin.getDataFolder() : new File("plugins", "MythicCrucible");
        return new File(dataFolder, "cache" + File.separator + "vanilla");
    }

    /**
     * Any status other than 200 becomes an IOException. A body that is not a JSON object throws
     * from getAsJsonObject.
     */
    private static JsonObject getJson(HttpClient client, URI uri) throws IOException, InterruptedException {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " for " + uri);
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Copies only entries under assets/ plus pack.mcmeta into a new zip, keeping their names.
     * Directory entries are copied but not counted, so the returned count is the number of files.
     * For example, an archive holding assets/, assets/a.json and pack.mcmeta returns 2.
     */
    private static int extractAssets(File archive, File target) throws IOException {
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive.toPath())));
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(target.toPath())))) {
            ZipEntry entry;
            byte[] buffer = new byte[64 * 1024];
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (!(name.startsWith("assets/") || name.equals("pack.mcmeta"))) continue;
                out.putNextEntry(new ZipEntry(name));
                if (!entry.isDirectory()) {
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    count++;
                }
                out.closeEntry();
            }
        }
        return count;
    }

    /**
     * Streams the file through SHA-1 in 64 KiB blocks and returns the digest as lowercase hex.
     */
    private static String sha1Of(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
