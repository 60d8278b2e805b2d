package io.lumine.mythiccrucible.utils.pack;

import com.google.gson.Gson;

import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GsonZipLoader {

    /**
     * Load a single JSON file from a zip archive.
     *
     * @param clazz   Gson Class to deserialize
     * @param zipFile ZIP File
     * @param jsonPath Path to JSON file
     * @return Deserialized Gson object
     * @param <T> Gson class
     * @throws Exception Error loading JSON from zip file
     */
    public static <T> T loadJsonFromZip(Class<T> clazz, File zipFile, String jsonPath) throws Exception {
        Gson gson = PackGenerationManager.getGson();

        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry entry = zip.getEntry(jsonPath);
            if (entry == null) {
                // A missing entry fails here rather than returning null; the path must match the
                // archive entry name exactly, with forward slashes.
                throw new IllegalArgumentException("JSON file " + jsonPath + " not found in zip " + zipFile.getAbsolutePath());
            }

            // The reader closes before the enclosing ZipFile, so the entry is fully read while the
            // archive is still open.
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry))) {
                return gson.fromJson(reader, clazz);
            }
        }
    }

    /**
     * The text of one file in a zip archive, or null when the archive has no such entry.
     */
    public static String loadStringFromZip(File zipFile, String path) throws Exception {
        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry entry = zip.getEntry(path);
            return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
