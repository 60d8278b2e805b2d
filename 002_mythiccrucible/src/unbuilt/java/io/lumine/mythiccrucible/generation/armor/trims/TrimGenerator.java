/*
 * Collects custom armor pieces and writes the resource-pack and data-pack files that show them as
 * armor trims. addArmorTexture groups TrimArmor pieces by armor key into armorSets, and each piece
 * registers its key in the shared armorWrapper atlas source. generateTrimFiles copies palettes and
 * layer textures, hides base armor, and on conversion adds hidden pieces to armorWrapper.
 * generateAtlases serialises armorWrapper, so it must run after generateTrimFiles to include
 * converted pieces. generateDataPack writes trim patterns and materials into the first world's
 * datapacks folder. All three return early when disabled or when no sets were collected.
 */
package io.lumine.mythiccrucible.generation.armor.trims;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.files.Files;
import io.lumine.mythic.bukkit.utils.files.Folders;
import io.lumine.mythic.bukkit.utils.gson.GsonProvider;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

public class TrimGenerator implements PropertyHolder {

    /**
     * Settings are read under getPropertyNode(), the generator node plus ".CustomArmor.Trims".
     * Enabled defaults to false, so nothing is generated unless it is set.
     */
    private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION, "Enabled", false);

    private static final BooleanProp GEN_DATA_PACK = Property.Boolean(Scope.GENERATION, "GenerateDataPack", true);

    private static final BooleanProp CONVERT = Property.Boolean(Scope.GENERATION, "ConvertBaseArmor", false);

    /**
     * Piece type names are lowercased wherever they are used. They drive blank base textures and,
     * with ConvertBaseArmor, vanilla texture copies and extra trim patterns.
     */
    private static final StringListProp HIDDEN_ARMORS = Property.StringList(Scope.GENERATION, "HideBaseArmor");

    private final PackGenerationManager generator;
    private final File atlases;

    /**
     * Both the TrimArmor constructors and the conversion loop append to this one source. Nothing
     * here clears it, so entries build up over the generator's lifetime.
     */
    private final ArmorTrimsAtlasWrapper.AtlasSource armorWrapper = ArmorTrimsAtlasWrapper.defaultSource();

    // Map special Armor Set ID - Armor pieces
    @Getter
    private Map<String, Collection<TrimArmor>> armorSets = Maps.newConcurrentMap();

    public TrimGenerator(PackGenerationManager generator) {
        this.generator = generator;
        // The atlases directory is created as soon as the generator is constructed, even when
        // trims are disabled.
        this.atlases = Files.createDirectory(generator.getOutputFolder(), "assets", "minecraft", "atlases");
    }

    public boolean isEnabled() {
        return ENABLED.get(this);
    }

    public void addArmorTexture(ItemGenerationData itemData, Material material, int model) {

        String path = itemData.getArmorTexture();

        File texturesFolder = new File(itemData.getItem().getMythicItem().getPack().getPackFolder("Assets"), "textures");

        // Pieces that share an armor key form one set. Each set later yields one trim pattern file
        // named after that key.
        Collection<TrimArmor> list = armorSets.computeIfAbsent(itemData.getArmorKey(), k -> Lists.newArrayList());
        list.add(new TrimArmor(texturesFolder, itemData, material, model));
    }

    public void generateTrimFiles(File texturesFolder) {

        if (!this.isEnabled()) return;

        if (armorSets.isEmpty()) return;


        // Create color palette file
        File paletteOutput = Files.createDirectory(texturesFolder, "trims", "color_palettes");

        File paletteKeyFile = new File(paletteOutput, "trim_palette_armor.png");
        File paletteMaterialFile = new File(paletteOutput, "custom_armor.png");

        ((MythicCrucible) generator.getPlugin()).saveResource("armor/trim_palette_armor.png", paletteKeyFile, true);
        ((MythicCrucible) generator.getPlugin()).saveResource("armor/custom_armor.png", paletteMaterialFile, true);

        // Create custom armor folder - Armor textures will go here
        File armorOutput = Files.createDirectory(texturesFolder, "trims", "models", "armor");

        for (var armorSet : armorSets.entrySet()) {

            var crucibleID = armorSet.getKey().toLowerCase();

            for (var armor : armorSet.getValue()) {

                try {
                    // Layer files are resolved in the TrimArmor constructor, and missing ones are
                    // skipped. A copy failure is printed and the loop moves on to the next piece.
                    if (armor.getArmorLayer1() != null && armor.getArmorLayer1().exists()) {
                        File armorLayer1File = new File(armorOutput, armor.getKey() + ".png");

                        // Copy file
                        armorLayer1File.getParentFile().mkdirs();
                        com.google.common.io.Files.copy(armor.getArmorLayer1(), armorLayer1File);
                    }

                    if (armor.getArmorLayer2() != null && armor.getArmorLayer2().exists()) {
                        File armorLayer2File = new File(armorOutput, armor.getKey() + "_leggings.png");
                        armorLayer2File.getParentFile().mkdirs();
                        com.google.common.io.Files.copy(armor.getArmorLayer2(), armorLayer2File);
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        }

        // An empty HideBaseArmor list ends the method here, so conversion also needs at least one
        // hidden piece listed.
        List<String> hiddenArmors = HIDDEN_ARMORS.get(this);
        if (hiddenArmors.isEmpty()) return; // Return if there are no armors to hide

        File armorHideOutput = Files.createDirectory(generator.getOutputFolder(), "assets", "minecraft", "textures", "models", "armor");


        // Hide the base armor with blank textures
        for (var pieceType : HIDDEN_ARMORS.get(this)) {

            // For "DIAMOND" this writes diamond_layer_1.png and diamond_layer_2.png under
            // assets/minecraft/textures/models/armor, putting blank images at the base armor layer
            // paths.
            File out1 = new File(armorHideOutput, pieceType.toLowerCase() + "_layer_1.png");
            File out2 = new File(armorHideOutput, pieceType.toLowerCase() + "_layer_2.png");

            ((MythicCrucible) generator.getPlugin()).saveResource("armor/blank_layer_1.png", out1, true);
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/blank_layer_2.png", out2, true);
        }

        // Return early if not converting
        if (!CONVERT.get(this)) return;


        // Loop the required armor pieces
        // Add them into the atlas and copy the vanilla textures to the created files
        for (var pieceType : HIDDEN_ARMORS.get(this)) {

            // Registering the piece in the atlas turns the vanilla textures copied below into trim
            // textures. It has to happen before generateAtlases serialises armorWrapper.
            armorWrapper.addArmorTexture(pieceType.toLowerCase());

            File out1 = new File(armorOutput, pieceType.toLowerCase() + ".png");
            File out2 = new File(armorOutput, pieceType.toLowerCase() + "_leggings.png");

            ((MythicCrucible) generator.getPlugin()).saveResource("armor/vanilla/" + pieceType.toLowerCase() + "_layer_1.png", out1, true);
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/vanilla/" + pieceType.toLowerCase() + "_layer_2.png", out2, true);
        }

    }

    public void generateAtlases() {

        if (!this.isEnabled()) return;

        if (this.armorSets.isEmpty()) return;

        try {
            // The whole atlas file is rewritten from armorWrapper on every call.
            File file = Files.createFile(atlases, "armor_trims.json");

            FileWriter writer = new FileWriter(file);
            writer.write(generator.getGson().toJson(armorWrapper.toWrapper()));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void generateDataPack() {

        if (!this.isEnabled()) return;

        if (this.armorSets.isEmpty()) return;

        String namespace = "minecraft";

        // The data pack lives in the world folder of the first loaded world, under
        // datapacks/mythiccrucible.
        World world = Bukkit.getWorlds().get(0);
        File worldFolder = world.getWorldFolder();
        File packFolder = new File(worldFolder, "datapacks/mythiccrucible");
        File dataFolder = new File(packFolder, "data/" + namespace + "/trim_pattern");
        File materialFolder = new File(packFolder, "data/" + namespace + "/trim_material");
        File mcmetaFile = new File(packFolder, "pack.mcmeta");
        File materialFile = new File(materialFolder, "custom_armor.json");

        try {
            // The old pack is deleted first, so sets removed since the last run leave no stale
            // pattern files. A failed delete is only printed.
            Folders.deleteDirectory(packFolder);
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        // The folders are created only when the trim_pattern folder is missing, which is the usual
        // state right after the delete above.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
            materialFolder.mkdirs();
        }

        if (!mcmetaFile.exists()) {
            try (FileWriter writer = new FileWriter(mcmetaFile)) {
                // pack.mcmeta comes from the MCMetaWrapper defaults.
                GsonProvider.get().toJson(new MCMetaWrapper(), writer);
                writer.flush();
            } catch (Exception | Error ex) {
                ex.printStackTrace();
            }
        }

        ((MythicCrucible) generator.getPlugin()).saveResource("armor/custom_armor.json", materialFile, true);

        // Create the trim files
        for (var armorSetID : this.armorSets.keySet()) {

            // The asset id gets the namespace prefix, while the file name uses the raw set key
            // with its original case.
            DPTrimPatternWrapper out = new DPTrimPatternWrapper(armorSetID);
            File trimFile = new File(dataFolder, armorSetID + ".json");

            try (FileWriter writer = new FileWriter(trimFile)) {
                GsonProvider.get().toJson(out, writer);
                writer.flush();
            } catch (Exception | Error ex) {
                ex.printStackTrace();
            }
        }

        // Conversion adds a vanilla trim material and one trim pattern per hidden piece type.
        // These match the textures and atlas entries that generateTrimFiles created.
        if (CONVERT.get(this)) {
            // If converting we also create the vanilla material
            // This defines which colors will be substituted
            File vanillaFile = new File(materialFolder, "vanilla.json");
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/vanilla.json", vanillaFile, true);

            // Create the trim files
            for (var pieceType : HIDDEN_ARMORS.get(this)) {

                DPTrimPatternWrapper out = new DPTrimPatternWrapper(pieceType.toLowerCase());
                File trimFile = new File(dataFolder, pieceType.toLowerCase() + ".json");

                try (FileWriter writer = new FileWriter(trimFile)) {
                    GsonProvider.get().toJson(out, writer);
                    writer.flush();
                } catch (Exception | Error ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    @Override
    public String getPropertyNode() {
        // Every property above resolves relative to this node.
        return generator.getPropertyNode() + ".CustomArmor.Trims";
    }

    /**
     * TrimArmor is an inner class so its constructor can reach the enclosing generator's
     * armorWrapper.
     */
    @Data
    public class TrimArmor {

        private final String path;
        private final String key;

        private final Material material;

        private final int model;

        private File armorLayer1 = null;
        private File armorLayer2 = null;

        public TrimArmor(File texturesDirectory, ItemGenerationData itemData, Material material, int model) {

            this.path = itemData.getArmorTexture();
            this.key = itemData.getArmorKey();
            this.material = material;
            this.model = model;

            // Only the parent folder of the texture path is used. For path "armor/ruby_helmet" and
            // key "ruby", layer 1 resolves to textures/armor/ruby_layer_1.png.
            File baseDir = new File(texturesDirectory, path);
            this.armorLayer1 = new File(baseDir.getParentFile(), key + "_layer_1.png");
            this.armorLayer2 = new File(baseDir.getParentFile(), key + "_layer_2.png");

            // Building a TrimArmor registers its key in the atlas as a side effect, so each added
            // piece adds two texture entries.
            armorWrapper.addArmorTexture(key);
        }
    }
}
