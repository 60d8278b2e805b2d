package io.lumine.mythiccrucible.generation;

import com.google.gson.Gson;

import io.lumine.mythic.api.packs.Pack;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * File and naming helpers shared by the generators. The security switches and the default
 * namespace are suppliers, so a changed setting applies to the next call without rebuilding.
 */
public class GenerationIO {
    private final Map<String, String> obfuscationAssignments;
    private final Supplier<Boolean> obfuscateNames;
    private final Supplier<String> defaultNamespace;

    public GenerationIO(Gson gson,
                        Map<String, String> obfuscationAssignments,
                        Supplier<Boolean> obfuscateNames,
                        Supplier<Boolean> hashDefinitions,
                        Supplier<String> defaultNamespace) {
        this.obfuscationAssignments = obfuscationAssignments;
        this.obfuscateNames = obfuscateNames;
        this.defaultNamespace = defaultNamespace;
    }

    public boolean isObfuscatingFileNames() {
        return Boolean.TRUE.equals(obfuscateNames.get());
    }

    /**
     * With obfuscation on, each distinct path gets one random "item/&lt;uuid&gt;" name for the rest of
     * the run (the manager empties the assignments after a run); otherwise the path is returned.
     */
    public String getObfuscatedPath(String path) {
        if (path == null || !isObfuscatingFileNames()) {
            return path;
        }
        return obfuscationAssignments.computeIfAbsent(path, p -> "item/" + UUID.randomUUID());
    }

    public String getDefaultNamespace() {
        return defaultNamespace.get();
    }

    /**
     * "ns:" for the given namespace, or the default one when it is null or empty.
     */
    public String prependNamespace(String namespace) {
        return (namespace == null || namespace.isEmpty() ? getDefaultNamespace() : namespace) + ":";
    }

    public String prependNamespace() {
        return prependNamespace((String) null);
    }

    /**
     * The pack's GenerationNamespace, falling back to the default.
     */
    public String prependNamespace(Pack pack) {
        String ns = null;
        try {
            if (pack != null && pack.getConfig() != null) {
                ns = pack.getConfig().getString("GenerationNamespace", null);
            }
        } catch (Throwable ignored) {
            // an unreadable pack config counts as unset
        }
        return prependNamespace(ns);
    }

    public String normalizePath(String input) {
        return PackGenerationManager.normalizePath(input);
    }

    public void copyDirectory(Path source, Path target) throws IOException {
        PackGenerationManager.copyDirectory(source, target);
    }

    public void mergeJsonFiles(Path source, Path target) throws IOException {
        PackGenerationManager.mergeJsonFiles(source, target);
    }
}
