/*
 * Writes resource-pack JSON for the custom blocks held by CustomBlockManager. generateBlockStates
 * writes one blockstate file per vanilla block that hosts custom blocks, using
 * getBlockstateContent to map each block's state string to a model or a variant list. For mushroom
 * and note blocks it then calls generateBlocks, which writes one model file per block under the
 * pack namespace through getBlockOutput. Tripwire and chorus blocks get only blockstate files from
 * this code. Failures are printed, not thrown.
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

    @Override
    public void unload() {

    }

    public void generate() {
        generateBlockStates();
    }

    public void generateBlockStates() {

        try {

            var plugin = getPlugin();
            // Blockstate files sit under the minecraft namespace because they replace the vanilla
            // blocks' state definitions.
            var out = new File(MythicCrucible.core().getDataFolder(), "generation/resource_pack/assets/minecraft/blockstates");
            if (!out.exists()) out.mkdirs();

            // A type with no custom blocks gets no file, which leaves that vanilla blockstate
            // untouched.
            boolean mushroomBlocks = !manager.getCustomMushroomBlocks().isEmpty();
            boolean noteBlocks = !manager.getCustomNoteBlocks().isEmpty();
            boolean tripwires = !manager.getCustomTripwireBlocks().isEmpty();
            boolean chorus = !manager.getCustomChorusBlocks().isEmpty();
            if (mushroomBlocks) {
                // The mushroom map covers three vanilla blocks, and each has its own blockstate
                // file, so the map is split by material; a material with no matches is skipped.
                List<CustomBlockItemContext> mushroomB = manager.getCustomMushroomBlocks().values().stream().filter(m -> m.getBlockData().getMaterial() == Material.BROWN_MUSHROOM_BLOCK).toList();
                List<CustomBlockItemContext> mushroomR = manager.getCustomMushroomBlocks().values().stream().filter(m -> m.getBlockData().getMaterial() == Material.RED_MUSHROOM_BLOCK).toList();
                List<CustomBlockItemContext> mushroomS = manager.getCustomMushroomBlocks().values().stream().filter(m -> m.getBlockData().getMaterial() == Material.MUSHROOM_STEM).toList();
                if (!mushroomB.isEmpty()) {
                    var outFile = new File(out, "brown_mushroom_block.json");
                    var content = getBlockstateContent(mushroomB);

                    // try-with-resources closes the writer even when serialization throws, and
                    // control then jumps to the catch at the end.
                    try (Writer writer = new FileWriter(outFile)) {
                        GsonProvider.getPrettyPrinting().toJson(content, writer);
                    }

                    // Models are written right after their blockstate file, from the same filtered
                    // list.
                    generateBlocks(mushroomB);
                }
                if (!mushroomR.isEmpty()) {
                    var outFile = new File(out, "red_mushroom_block.json");
                    var content = getBlockstateContent(mushroomR);

                    try (Writer writer = new FileWriter(outFile)) {
                        GsonProvider.getPrettyPrinting().toJson(content, writer);
                    }

                    generateBlocks(mushroomR);
                }
                if (!mushroomS.isEmpty()) {
                    var outFile = new File(out, "mushroom_stem.json");
                    var content = getBlockstateContent(mushroomS);

                    try (Writer writer = new FileWriter(outFile)) {
                        GsonProvider.getPrettyPrinting().toJson(content, writer);
                    }

                    generateBlocks(mushroomS);
                }
            }

            if (noteBlocks) {
                var outFile = new File(out, "note_block.json");
                var content = getBlockstateContent(manager.getCustomNoteBlocks().values());

                try (Writer writer = new FileWriter(outFile)) {
                    GsonProvider.getPrettyPrinting().toJson(content, writer);
                }

                generateBlocks(manager.getCustomNoteBlocks().values());
            }

            // Tripwire and chorus blocks get a blockstate file here but no generateBlocks call.
            if (tripwires) {
                var outFile = new File(out, "tripwire.json");
                var content = getBlockstateContent(manager.getCustomTripwireBlocks().values());

                try (Writer writer = new FileWriter(outFile)) {
                    GsonProvider.getPrettyPrinting().toJson(content, writer);
                }
            }

            if (chorus) {
                var outFile = new File(out, "chorus_plant.json");
                var content = getBlockstateContent(manager.getCustomChorusBlocks().values());

                try (Writer writer = new FileWriter(outFile)) {
                    GsonProvider.getPrettyPrinting().toJson(content, writer);
                }
            }

        } catch (Exception | Error ex) {
            // One catch covers the whole method, so the first failing write stops every later
            // file, while files already written stay. Errors inside generateBlocks are caught
            // there instead and do not stop this method.
            ex.printStackTrace();
        }
    }

    /**
     * Writes one model file per block, and each block's model name doubles as its relative path.
     */
    public void generateBlocks(Collection<CustomBlockItemContext> blocks) {

        try {

            var plugin = getPlugin();
            // Models go under the pack's own namespace, which matches the getFullNamespace()
            // prefix used in the blockstate model references.
            var out = new File(MythicCrucible.core().getDataFolder(), "generation/resource_pack/assets/" + PackGenerationManager.getNamespace() + "/models");
            if (!out.exists()) out.mkdirs();

            for (var block : blocks) {
                var outFile = new File(out, block.getBlockModel() + ".json");
                var content = getBlockOutput(block);

                // A model name with slashes, such as block/ruby, needs models/block to exist
                // before the write.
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
     * Builds a model JSON made of a parent model and a textures object.
     */
    private JsonObject getBlockOutput(CustomBlockItemContext block) {

        JsonObject content = new JsonObject();
        JsonObject textures = new JsonObject();

        // Texture keys are lowercased and paths are prefixed with getFullNamespace(). A key Side
        // with path block/ruby_side becomes side, mapped to that prefix followed by
        // block/ruby_side.
        block.getBlockTextures().forEach((key, path) -> textures.addProperty(key.toLowerCase(), PackGenerationManager.getFullNamespace() + path));

        content.addProperty("parent", block.getParent());
        content.add("textures", textures);

        return content;
    }

    /**
     * Builds the variants object for one vanilla block, with each custom block's state string as a
     * key.
     */
    private JsonObject getBlockstateContent(Collection<CustomBlockItemContext> blocks) {

        JsonObject output = new JsonObject();
        JsonObject variants = new JsonObject();

        for (var block : blocks) {
            // Without listed variants the key maps to a single model reference; with them it maps
            // to an array holding one entry per variant's JSON.
            if (block.getVariants().isEmpty()) {
                JsonObject content = new JsonObject();
                content.addProperty("model", PackGenerationManager.getFullNamespace() + block.getBlockModel());
                // Gson's JsonObject.add replaces an existing member, so when two blocks share a
                // state string only the later one is kept.
                variants.add(block.getBlockState().getVariant(), content);
            } else {
                JsonArray content = new JsonArray();
                for (var variant : block.getVariants()) {
                    content.add(variant.toJson());
                }
                variants.add(block.getBlockState().getVariant(), content);
            }
        }

        // Wrapping under a variants key gives the top-level shape of a blockstate file.
        output.add("variants", variants);

        return output;
    }

}
