package io.lumine.mythiccrucible.generation.generators;

import com.google.gson.Gson;

import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythiccrucible.generation.GenerationFileLayout;
import io.lumine.mythiccrucible.generation.GenerationIO;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.GenerationSession;
import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;

/**
 * Builds the legacy
 * {@code models/item/<material>.json} override wrapper, which attaches
 * Crucible models to Minecraft materials through its {@code overrides} list.
 *
 * <p>A material's wrapper is assigned lazily, on first use, then
 * {@link #addOverride} appends one {@link ItemModelWrapper.JavaOverride} per
 * Crucible item sharing that material, each discriminated by its
 * {@code custom_model_data} value.
 *
 * <p>If a wrapper for the material already exists on disk, it is loaded
 * and reused rather than starting from an empty wrapper.
 */
public final class LegacyOverrideGenerator {
    private final Gson gson;
    private final GenerationFileLayout layout;
    private final GenerationSession session;
    private final GenerationIO io;
    private final String errorPrefix;

    public LegacyOverrideGenerator(Gson gson, GenerationFileLayout layout, GenerationSession session, GenerationIO io, String errorPrefix) {
        this.gson = gson;
        this.layout = layout;
        this.session = session;
        this.io = io;
        this.errorPrefix = errorPrefix;
    }

    /**
     * Returns the legacy override wrapper for a material, creating (and
     * caching via the session) it on first request.
     */
    ItemModelWrapper getOrCreateWrapper(CommandSender output, Material material) {
        // One wrapper per material is cached in the session, so every override for that material
        // lands in the same object.
        return session.getLegacyModelAssignment().computeIfAbsent(material, m -> buildItemModelWrapper(output, m));
    }

    /**
     * Adds one override to the material's wrapper for the given predicate.
     */
    ItemModelWrapper.JavaOverride addOverride(CommandSender output, Material material, String modelPath, int customModelData, Map<String, Object> predicate){
        return addOverride(output, material, modelPath, customModelData, predicate, null);
    }

    /**
     * Adds one override to the material's wrapper for the given predicate,
     * with the model path prefixed by the given namespace.
     *
     * @param namespace model namespace, passed to {@link GenerationIO#prependNamespace}; may be {@code null}
     */
    ItemModelWrapper.JavaOverride addOverride(CommandSender output, Material material, String modelPath, int customModelData, Map<String, Object> predicate, String namespace) {
        ItemModelWrapper wrapper = getOrCreateWrapper(output, material);
        ItemModelWrapper.JavaOverride override = wrapper.addModel(io.prependNamespace(namespace) + modelPath, customModelData);
        // Keys in the given predicate replace any same keys already on the override.
        if (predicate != null) override.getPredicate().putAll(predicate);
        return override;
    }

    // --- internals ---

    private ItemModelWrapper buildItemModelWrapper(CommandSender output, Material material) {
        try {
            // For example, DIAMOND_SWORD resolves to item/diamond_sword.json under the models
            // base.
            String materialPath = "item" + File.separatorChar + material.toString().toLowerCase(Locale.ROOT) + ".json";
            File materialFile = new File(layout.getMcModelsBase(), materialPath);
            if (materialFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(materialFile), 1024 * 64)) {
                    ItemModelWrapper res = gson.fromJson(reader, ItemModelWrapper.class);
                    // Gson returns null for an empty file. That case falls through to a fresh
                    // wrapper.
                    if (res != null) return res;
                }
            }
        } catch (Exception e) {
            CommandHelper.sendError(output, this.errorPrefix + " Failed to generate merged override file for " + material + ": See console for error");
            GenerationLog.error("Failed to generate merged override file for " + material, e);
        }
        return new ItemModelWrapper(material);
    }
}
