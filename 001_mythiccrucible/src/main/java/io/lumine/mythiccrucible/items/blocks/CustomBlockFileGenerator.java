/*
 * Writes resource-pack JSON for the custom blocks held by the block manager. generate runs
 * generateBlockStates, which writes one blockstate file per base block type that has custom
 * entries. Each file maps every entry's state variant to its model or to a list of variants. For
 * mushroom and note blocks it then calls generateBlocks to write each entry's model file under the
 * default namespace. Existing files at these paths are overwritten, and an exception or error is
 * printed and ends the writes of the method it occurred in.
 */
package io.lumine.mythiccrucible.items.blocks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.lumine.mythic.bukkit.utils.gson.GsonProvider;
import io.lumine.mythic.bukkit.utils.plugin.PluginModule;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.bukkit.Material;

public class CustomBlockFileGenerator extends PluginModule<MythicCrucible> {
    private final CustomBlockManager manager;

    public CustomBlockFileGenerator(MythicCrucible plugin, CustomBlockManager manager) {
        super(plugin);
        this.manager = manager;
    }

    @Override
    public void load(MythicCrucible plugin) {

    }

    public void unload() {
    }

    public void generate() {
        generateBlockStates();
    }

    public void generateBlockStates() {
        try {
            MythicCrucible plugin = getPlugin();
            // Blockstate files go under the minecraft namespace so the pack replaces the
            // definitions of these vanilla base blocks.
            File out = new File(MythicCrucible.core().getDataFolder(), "generation/resource_pack/assets/minecraft/blockstates");

            if (!out.exists()) {
                out.mkdirs();
            }

            // Each flag gates one group; a type with no custom entries gets no file, and any
            // existing file for it is left untouched.
            boolean mushroomBlocks = !manager.getCustomMushroomBlocks().isEmpty();
            boolean noteBlocks = !manager.getCustomNoteBlocks().isEmpty();
            boolean tripwires = !manager.getCustomTripwireBlocks().isEmpty();
            boolean chorus = !manager.getCustomChorusBlocks().isEmpty();

            if (mushroomBlocks) {
                // Mushroom contexts share one map but each mushroom block has its own blockstate
                // file, so they are split by material; an entry of any other material lands in
                // none of the three lists.
                List<CustomBlockItemContext> mushroomB = manager.getCustomMushroomBlocks().values().stream().filter(context -> context.getBlockData().getMaterial() == Material.BROWN_MUSHROOM_BLOCK).toList();
                List<CustomBlockItemContext> mushroomR = manager.getCustomMushroomBlocks().values().stream().filter(context -> context.getBlockData().getMaterial() == Material.RED_MUSHROOM_BLOCK).toList();
                List<CustomBlockItemContext> mushroomS = manager.getCustomMushroomBlocks().values().stream().filter(context -> context.getBlockData().getMaterial() == Material.MUSHROOM_STEM).toList();
                if (!mushroomB.isEmpty()) {
                    File outFile = new File(out, "brown_mushroom_block.json");
                    JsonObject content = getBlockstateContent(mushroomB);
                    // FileWriter truncates any existing file, and try-with-resources closes it
                    // even when serialisation throws.
                    try (Writer writer = new FileWriter(outFile)) {
                        GsonProvider.getPrettyPrinting().toJson(content, writer);
                    }
                    // Model files are written after their blockstate, and only for the entries of
                    // this material.
                    generateBlocks(mushroomB);
                }
                if (!mushroomR.isEmpty()) {
                    File outFile = new File(out, "red_mushroom_block.json");
                    JsonObject content = getBlockstateContent(mushroomR);
                    try (Writer writer = new FileWriter(outFile)) {
                        GsonProvider.getPrettyPrinting().toJson(content, writer);
                    }
                    generateBlocks(mushroomR);
                }
                if (!mushroomS.isEmpty()) {
                    File outFile = new File(out, "mushroom_stem.json");
                    JsonObject content = getBlockstateContent(mushroomS);
                    try (Writer writer = new FileWriter(outFile)) {
                        GsonProvider.getPrettyPrinting().toJson(content, writer);
                    }
                    generateBlocks(mushroomS);
                }
            }

            if (noteBlocks) {
                File outFile = new File(out, "note_block.json");
                JsonObject content = getBlockstateContent(manager.getCustomNoteBlocks().values());
                try (Writer writer = new FileWriter(outFile)) {
                    GsonProvider.getPrettyPrinting().toJson(content, writer);
                }
                generateBlocks(manager.getCustomNoteBlocks().values());
            }

            // Tripwire and chorus entries get a blockstate file only; no generateBlocks call
            // follows for them.
            if (tripwires) {
                File outFile = new File(out, "tripwire.json");
                JsonObject content = getBlockstateContent(manager.getCustomTripwireBlocks().values());
                try (Writer writer = new FileWriter(outFile)) {
                    GsonProvider.getPrettyPrinting().toJson(content, writer);
                }
            }

            if (chorus) {
                File outFile = new File(out, "chorus_plant.json");
                JsonObject content = getBlockstateContent(manager.getCustomChorusBlocks().values());
                try (Writer writer = new FileWriter(outFile)) {
                    GsonProvider.getPrettyPrinting().toJson(content, writer);
                }
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
    }

    public void generateBlocks(Collection<CustomBlockItemContext> blocks) {
        try {
            MythicCrucible plugin = getPlugin();
            // Models go under the default namespace folder rather than the minecraft one used for
            // blockstates.
            File out = new File(MythicCrucible.core().getDataFolder(), "generation/resource_pack/assets/" + PackGenerationManager.getDefaultNamespace() + "/models");

            if (!out.exists()) {
                out.mkdirs();
            }

            for (CustomBlockItemContext block : blocks) {
                // A model name containing slashes becomes a subfolder, which is why the parent
                // directory is created for each file.
                File outFile = new File(out, block.getBlockModel() + ".json");
                JsonObject content = getBlockOutput(block);
                outFile.getParentFile().mkdirs();
                try (Writer writer = new FileWriter(outFile)) {
                    GsonProvider.getPrettyPrinting().toJson(content, writer);
                }
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds a model JSON from the context's parent model and its texture map, with each key
     * lowercased and each path prefixed with the namespace.
     */
    private JsonObject getBlockOutput(CustomBlockItemContext block) {
        JsonObject content = new JsonObject();
        JsonObject textures = new JsonObject();
        block.getBlockTextures().forEach((key, path) -> textures.addProperty(key.toLowerCase(), PackGenerationManager.prependNamespace() + path.getPath()));
        content.addProperty("parent", block.getParent());
        content.add("textures", textures);
        return content;
    }

    /**
     * Keys each context by its block state variant string. With no variants the value is a single
     * model reference; otherwise it is an array of each variant's JSON. Two contexts with the same
     * variant string leave only the later one, since JsonObject.add replaces an existing key.
     */
    private JsonObject getBlockstateContent(Collection<CustomBlockItemContext> blocks) {
        JsonObject output = new JsonObject();
        JsonObject variants = new JsonObject();

        for (CustomBlockItemContext block : blocks) {
            if (block.getVariants().isEmpty()) {
                JsonObject content = new JsonObject();
                content.addProperty("model", PackGenerationManager.prependNamespace() + block.getBlockModel());
                variants.add(block.getBlockState().getVariant(), content);
            } else {
                JsonArray content = new JsonArray();
                for (CustomBlockVariant variant : block.getVariants()) {
                    content.add(variant.toJson());
                }
                variants.add(block.getBlockState().getVariant(), content);
            }
        }
        output.add("variants", variants);
        return output;
    }


}
