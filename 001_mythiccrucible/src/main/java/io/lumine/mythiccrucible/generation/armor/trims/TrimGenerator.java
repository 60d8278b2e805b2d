/*
 * Gathers custom armor pieces into sets keyed by armor key and turns them into resource pack and
 * datapack files that draw the armor as trims. addArmorTexture fills the shared armorSets map, and
 * each TrimArmor it builds registers its key in armorWrapper, the atlas source. The generation
 * methods then read that state: generateTrimFiles copies layer textures, generateAtlases writes
 * the atlas JSON and generateDataPack writes trim patterns into the first world's datapack folder.
 * All three do nothing when trims are disabled or no armor was added, so pieces must be added
 * first.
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
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.ItemArmorConfig;
import io.lumine.mythiccrucible.generation.PackFormatTable;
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

/**
 * Reads its settings under the node built by getPropertyNode, so each option key below is relative
 * to that node.
 */
public class TrimGenerator implements PropertyHolder {

    /**
     * Defaults to false, so none of the generation methods produce output unless this option is
     * set in config.
     */
    private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION, "Enabled", false);
    private static final BooleanProp GEN_DATA_PACK = Property.Boolean(Scope.GENERATION, "GenerateDataPack", true);
    private static final BooleanProp CONVERT = Property.Boolean(Scope.GENERATION, "ConvertBaseArmor", false);
    /**
     * Vanilla armor type names whose base textures are replaced with blank layers, and which
     * ConvertBaseArmor turns into trim patterns; names are lowercased wherever they become file
     * names.
     */
    private static final StringListProp HIDDEN_ARMORS = Property.StringList(Scope.GENERATION, "HideBaseArmor");

    private final PackGenerationManager generator;
    private final File atlases;
    /**
     * Collects every texture key the trim atlas must list; filled by each TrimArmor constructor
     * and, with conversion on, by generateTrimFiles, so generateAtlases only includes what was
     * added before it runs.
     */
    private final ArmorTrimsAtlasWrapper.AtlasSource armorWrapper = ArmorTrimsAtlasWrapper.defaultSource();
    /**
     * Keyed by armor key; each value holds one TrimArmor per addArmorTexture call, so pieces
     * sharing a key (helmet, chestplate and so on) form one set.
     */
    private @Getter Map<String, Collection<TrimArmor>> armorSets;

    public TrimGenerator(PackGenerationManager generator) {
        armorSets = Maps.newConcurrentMap();
        this.generator = generator;
        // The atlases folder is created when the generator is built, before any armor is known.
        atlases = Files.createDirectory(generator.getOutputFolder(), "assets", "minecraft", "atlases");
    }

    public boolean isEnabled() {
        return ENABLED.get(this);
    }

    public void addArmorTexture(ItemArmorConfig itemData, Material material, int model) {
        itemData.getArmorTexture();
        // Layer textures are looked up relative to the pack's Assets/textures folder, which
        // TrimArmor combines with the configured texture path.
        File texturesFolder = new File(itemData.getPack().getPackFolder("Assets"), "textures");

        // Adding the same item twice stores two entries for the key; both copy to the same output
        // files, so the later copy overwrites the earlier.
        Collection<TrimArmor> list = armorSets.computeIfAbsent(itemData.getArmorKey(), k -> Lists.newArrayList());
        list.add(new TrimArmor(texturesFolder, itemData, material, model));
    }

    public void generateTrimFiles(File texturesFolder) {
        if (!isEnabled()) return;
        if (armorSets.isEmpty()) return;

        // Both palette images are written on every run with overwrite on, replacing any edited
        // copies in the output.
        File paletteOutput = Files.createDirectory(texturesFolder, "trims", "color_palettes");
        File paletteKeyFile = new File(paletteOutput, "trim_palette_armor.png");
        File paletteMaterialFile = new File(paletteOutput, "custom_armor.png");

        ((MythicCrucible) generator.getPlugin()).saveResource("armor/trim_palette_armor.png", paletteKeyFile, true);
        ((MythicCrucible) generator.getPlugin()).saveResource("armor/custom_armor.png", paletteMaterialFile, true);

        File armorOutput, armorOutputLegs;
        // From 1.21.3 layer 1 and legging textures go to separate humanoid and humanoid_leggings
        // folders; earlier both names point to the same models/armor folder and leggings are told
        // apart by a _leggings suffix. For key ruby: trims/entity/humanoid/ruby.png and
        // trims/entity/humanoid_leggings/ruby.png, or trims/models/armor/ruby.png and
        // ruby_leggings.png.
        if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
            armorOutput = Files.createDirectory(texturesFolder, "trims", "entity", "humanoid");
            armorOutputLegs = Files.createDirectory(texturesFolder, "trims", "entity", "humanoid_leggings");
        } else {
            armorOutput = Files.createDirectory(texturesFolder, "trims", "models", "armor");
            armorOutputLegs = Files.createDirectory(texturesFolder, "trims", "models", "armor");
        }

        for (Map.Entry<String, Collection<TrimArmor>> armorSet : armorSets.entrySet()) {
            // Lowercased only for log messages; output file names use the piece key as given.
            String armorName = armorSet.getKey().toLowerCase();

            for (TrimArmor armorPiece : armorSet.getValue()) {
                // Each piece has its own try, so a failed copy is logged and the remaining pieces
                // still get generated.
                try {
                    // A missing layer 1 is only logged; layer 2 is still checked and copied
                    // independently.
                    if (armorPiece.getArmorLayer1() == null || !armorPiece.getArmorLayer1().exists()) {
                        MythicLogger.error("[Texture Not Found] for Custom Trim Armor {0} - {1}", armorName, armorPiece.getArmorLayer1() == null ? "is null" : armorPiece.getArmorLayer1().getAbsolutePath());
                    } else {
                        File armorLayer1File = new File(armorOutput, armorPiece.getKey() + ".png");
                        armorLayer1File.getParentFile().mkdirs();
                        com.google.common.io.Files.copy(armorPiece.getArmorLayer1(), armorLayer1File);
                    }

                    if (armorPiece.getArmorLayer2() == null || !armorPiece.getArmorLayer2().exists()) {
                        MythicLogger.error("[Texture Not Found] for Custom Trim Armor Legs {0} - {1}", armorName, armorPiece.getArmorLayer2() == null ? "is null" : armorPiece.getArmorLayer2().getAbsolutePath());
                    } else {
                        // From 1.21.3 leggings live in their own folder without the _leggings suffix
                        File armorLayer2File;
                        if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                            armorLayer2File = new File(armorOutputLegs, armorPiece.getKey() + ".png");
                        } else {
                            armorLayer2File = new File(armorOutputLegs, armorPiece.getKey() + "_leggings.png");
                        }
                        armorLayer2File.getParentFile().mkdirs();
                        com.google.common.io.Files.copy(armorPiece.getArmorLayer2(), armorLayer2File);
                    }
                } catch (Throwable ex) {
                    // Catches Throwable so even errors thrown by the copy do not abort the loop.
                    GenerationLog.error("Failed to generate trim textures for armor " + armorName, ex);
                }
            }
        }

        List<String> hiddenArmors = HIDDEN_ARMORS.get(this);
        // Returning here also skips base armor conversion, since conversion only works on this
        // list.
        if (hiddenArmors.isEmpty()) return;

        // Blank images written to the vanilla models/armor path hide the base armor; for iron this
        // writes iron_layer_1.png and iron_layer_2.png.
        File armorHideOutput = Files.createDirectory(generator.getOutputFolder(), "assets", "minecraft", "textures", "models", "armor");
        for (String armorType : HIDDEN_ARMORS.get(this)) {
            File out1 = new File(armorHideOutput, armorType.toLowerCase() + "_layer_1.png");
            File out2 = new File(armorHideOutput, armorType.toLowerCase() + "_layer_2.png");
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/blank_layer_1.png", out1, true);
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/blank_layer_2.png", out2, true);
        }

        // With conversion on, each hidden vanilla armor is redrawn as a trim from bundled vanilla
        // textures, named the same way as custom pieces.
        if (!CONVERT.get(this)) return;

        for (String armorType : HIDDEN_ARMORS.get(this)) {
            // Registers the vanilla name in the atlas source, so generateAtlases must run after
            // this method for these trims to appear.
            armorWrapper.addArmorTexture(armorType.toLowerCase());

            File out1 = new File(armorOutput, armorType.toLowerCase() + ".png");
            File out2 = ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)
                    ? new File(armorOutputLegs, armorType.toLowerCase() + ".png")
                    : new File(armorOutputLegs, armorType.toLowerCase() + "_leggings.png");
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/vanilla/" + armorType.toLowerCase() + "_layer_1.png", out1, true);
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/vanilla/" + armorType.toLowerCase() + "_layer_2.png", out2, true);
        }
    }

    public void generateAtlases() {
        if (!isEnabled()) return;
        if (armorSets.isEmpty()) return;

        File file = null;
        try {
            // The atlas JSON is rebuilt from armorWrapper on each call.
            file = Files.createFile(atlases, "armor_trims.json");
            FileWriter writer = new FileWriter(file);

            writer.write(PackGenerationManager.getGson().toJson(armorWrapper.toWrapper()));
            writer.close();
        } catch (IOException e) {
            // file stays null when createFile itself failed, hence the fallback in the message.
            GenerationLog.error("Failed to write armor trim atlas " + (file == null ? "unknown" : file.getAbsolutePath()), e);
        }
    }

    public void generateDataPack() {
        if (!isEnabled()) return;
        if (armorSets.isEmpty()) return;

        String namespace = "minecraft";

        // Generate datapack with trim definitions
        World world = Bukkit.getWorlds().get(0);
        File worldFolder = world.getWorldFolder();
        // Written into the first loaded world's datapacks folder, which the server loads as a
        // datapack for that world.
        File packFolder = new File(worldFolder, "datapacks/mythiccrucible");
        File dataFolder = new File(packFolder, "data/minecraft/trim_pattern");
        File materialFolder = new File(packFolder, "data/minecraft/trim_material");
        File mcmetaFile = new File(packFolder, "pack.mcmeta");
        File materialFile = new File(materialFolder, "custom_armor.json");

        // Clear the previously generated datapack
        try {
            // Deleting the whole folder first drops patterns for armor keys no longer configured;
            // if deletion fails the error is logged and files are written over what remains.
            Folders.deleteDirectory(packFolder);
        } catch (Exception | Error ex) {
            GenerationLog.error("Failed to clear datapack folder " + packFolder.getAbsolutePath(), ex);
        }

        // After a successful delete this folder is always missing, so both data folders are
        // recreated here.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
            materialFolder.mkdirs();
        }

        if (!mcmetaFile.exists()) {
            // The pack format comes from a table keyed by the running server version, so the
            // mcmeta matches the server.
            int datapackFormat = PackFormatTable.datapackFormatFor(ServerVersion.get());
            try (FileWriter writer = new FileWriter(mcmetaFile)) {
                GsonProvider.get().toJson(new MCMetaWrapper(datapackFormat), writer);
                writer.flush();
            } catch (Exception | Error ex) {
                GenerationLog.error("Failed to write datapack mcmeta " + mcmetaFile.getAbsolutePath(), ex);
            }
        }

        ((MythicCrucible) generator.getPlugin()).saveResource("armor/custom_armor.json", materialFile, true);

        // Generate trim patterns
        for (String key : armorSets.keySet()) {
            // One trim pattern per armor key, named key.json with the key's original case, while
            // vanilla patterns below use lowercased names.
            DPTrimPatternWrapper out = new DPTrimPatternWrapper(key);
            File trimFile = new File(dataFolder, key + ".json");

            try (FileWriter writer = new FileWriter(trimFile)) {
                GsonProvider.get().toJson(out, writer);
                writer.flush();
            } catch (Exception | Error ex) {
                GenerationLog.error("Failed to write trim pattern " + trimFile.getAbsolutePath(), ex);
            }
        }

        // Conversion adds a vanilla trim material and a pattern per hidden armor name, matching
        // the textures generateTrimFiles copied for them.
        if (CONVERT.get(this)) {
            File vanillaFile = new File(materialFolder, "vanilla.json");
            ((MythicCrucible) generator.getPlugin()).saveResource("armor/vanilla.json", vanillaFile, true);

            for (String key : HIDDEN_ARMORS.get(this)) {
                DPTrimPatternWrapper out = new DPTrimPatternWrapper(key.toLowerCase());
                File trimFile = new File(dataFolder, key.toLowerCase() + ".json");

                try (FileWriter writer = new FileWriter(trimFile)) {
                    GsonProvider.get().toJson(out, writer);
                    writer.flush();
                } catch (Exception | Error ex) {
                    GenerationLog.error("Failed to write vanilla trim pattern " + trimFile.getAbsolutePath(), ex);
                }
            }
        }
    }

    @Override
    public String getPropertyNode() {
        // Nests the trim options under the generator's own node, so a parent node P gives
        // P.CustomArmor.Trims.
        return generator.getPropertyNode() + ".CustomArmor.Trims";
    }

    /**
     * Inner rather than static because its constructor registers keys in the enclosing generator's
     * armorWrapper.
     */
    public @Data class TrimArmor {
        private final String path;
        private final String key;
        private final Material material;
        private final int model;
        private File armorLayer1 = null;
        private File armorLayer2 = null;

        public TrimArmor(File texturesDirectory, ItemArmorConfig itemData, Material material, int model) {
            this.path = itemData.getArmorTexture();
            this.key = itemData.getArmorKey();
            this.material = material;
            this.model = model;

            // Resolve armor layer texture paths, falling back to a subfolder named after the key
            File baseDir = new File(texturesDirectory, path);
            // Layers are first sought beside the configured texture path: path armor/ruby with key
            // ruby gives textures/armor/ruby_layer_1.png and textures/armor/ruby_layer_2.png.
            this.armorLayer1 = new File(baseDir.getParentFile(), key + "_layer_1.png");
            this.armorLayer2 = new File(baseDir.getParentFile(), key + "_layer_2.png");
            // Only when neither layer exists does it fall back to a folder named after the path,
            // giving textures/armor/ruby/ruby_layer_1.png in the same example; these files are not
            // checked here, and generateTrimFiles logs any still missing.
            if (!armorLayer1.exists() && !armorLayer2.exists()) {
                baseDir = new File(baseDir, key);
                this.armorLayer1 = new File(baseDir.getParentFile(), key + "_layer_1.png");
                this.armorLayer2 = new File(baseDir.getParentFile(), key + "_layer_2.png");
            }

            // Every piece registers its key, so a key shared by several pieces is passed to the
            // atlas source once per piece.
            armorWrapper.addArmorTexture(key);
        }
    }
}
