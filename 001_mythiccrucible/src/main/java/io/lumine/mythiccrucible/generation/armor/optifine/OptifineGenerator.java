/*
 * Produces OptiFine custom item texture assets for armor when the
 * CustomArmor.GenerateOptifineFiles setting is on; it is off by default. addArmorTexture records
 * each armor item, with its material and custom model data number, as an OptifineArmor grouped by
 * armor key. generateOptifineFiles then writes the bundled cit.properties and emissive.properties
 * and copies each piece's layer and icon images into a per-set folder under
 * assets/minecraft/optifine/cit/armor. Each piece then writes its own properties files into that
 * folder. The enabled flag is read once at construction and gates both steps, so a disabled
 * generator never fills its map.
 */
package io.lumine.mythiccrucible.generation.armor.optifine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.files.Files;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.ItemArmorConfig;
import io.lumine.mythiccrucible.generation.ItemTextureConfig;
import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import lombok.Data;
import lombok.Getter;

import org.bukkit.Material;

public class OptifineGenerator {
    private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION,"CustomArmor.GenerateOptifineFiles",false);
    private final PackGenerationManager generator;
    /**
     * Captured once from the manager's settings, so later config changes do not reach an existing
     * instance.
     */
    private final boolean enabled;
    private final File optifineFolder;
    private final File optifineArmorFolder;

    @Getter
    private Map<String, Collection<OptifineArmor>> armorSets;

    public OptifineGenerator(PackGenerationManager generator) {
        this.generator = generator;
        this.enabled = ENABLED.get(generator);
        // Built under the manager's output folder, with armor files in the cit/armor subfolder
        // below it.
        this.optifineFolder = new File(generator.getOutputFolder(), Files.createPath("assets", "minecraft", "optifine"));
        this.optifineArmorFolder = new File(optifineFolder, Files.createPath("cit", "armor"));
        this.armorSets = Maps.newConcurrentMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void generateOptifineFiles(File assetsFolder) {

        if (!enabled || armorSets.isEmpty()) {
            return;
        }

        optifineArmorFolder.mkdirs();

        // Both properties files are written from the plugin's bundled resources on every run,
        // before any armor is processed.
        File citFile = new File(optifineFolder, "cit.properties");
        File emissivityFile = new File(optifineFolder, "emissive.properties");

        ((MythicCrucible) generator.getPlugin()).saveResource("optifine/cit.properties", citFile, true);
        ((MythicCrucible) generator.getPlugin()).saveResource("optifine/emissive.properties", emissivityFile, true);

        // Iterate our armor
        for (Map.Entry<String, Collection<OptifineArmor>> armorSet : this.armorSets.entrySet()) {

            String armorName = armorSet.getKey().toLowerCase();

            // Each set gets a folder named by the lowercased set key. Because the map key and each
            // piece's key both come from getArmorKey, this name matches the lowercased key the
            // properties files reference.
            File armorFolder = new File(optifineArmorFolder, armorName);
            armorFolder.mkdirs();

            for (OptifineArmor armorPiece : armorSet.getValue()) {

                try {

                    // Copy the assets to the respective textures folder
                    // this cant use Texture File, since different materials in a single set could
                    // use seperate texture files

                    if (armorPiece.getArmorLayer1() != null && armorPiece.getArmorLayer1().exists()) {
                        // Images are renamed to set_layer_1, set_layer_2 and set_slot, the names
                        // generateConfigFiles points at. For example, set ruby with a helmet piece
                        // copies its icon to ruby_helmet.png.
                        File armorLayer1File = new File(armorFolder, armorName + "_layer_1.png");
                        com.google.common.io.Files.copy(armorPiece.getArmorLayer1(), armorLayer1File);
                    }
                    if (armorPiece.getArmorLayer2() != null && armorPiece.getArmorLayer2().exists()) {
                        File armorLayer2File = new File(armorFolder, armorName + "_layer_2.png");
                        com.google.common.io.Files.copy(armorPiece.getArmorLayer2(), armorLayer2File);
                    }
                    if (armorPiece.getIconTexture() != null && armorPiece.getIconTexture().exists()) {
                        File armorIconFile = new File(armorFolder, armorName + "_" + armorPiece.getArmorSlot() + ".png");
                        com.google.common.io.Files.copy(armorPiece.getIconTexture(), armorIconFile);
                    }

                    // This call sits in the same try as the copies, so a failed copy skips this
                    // piece's properties files. Failures while writing the properties are logged
                    // inside generateConfigFiles itself.
                    armorPiece.generateConfigFiles(armorFolder);

                } catch (Throwable ex) {
                    GenerationLog.error("Failed to generate Optifine armor assets for " + armorName, ex);
                }

            }

        }

    }


    public void addArmorTexture(ItemArmorConfig itemData, Material material,  int model) {

        // Nothing is recorded while disabled, which keeps armorSets empty and makes
        // generateOptifineFiles return early.
        if (!enabled) return;

        itemData.getArmorTexture();
        File texturesFolder = new File(itemData.getPack().getPackFolder("Assets"), "textures");

        // The model number becomes the custom model data value in the properties files. Pieces
        // sharing an armor key share one list and one output folder.
        Collection<OptifineArmor> list = this.armorSets.computeIfAbsent(itemData.getArmorKey(), (k) -> Lists.newArrayList());
        list.add(new OptifineArmor(texturesFolder, itemData, material, model));
    }

    @Data
    public class OptifineArmor {
        private final String path;
        private final String key;
        private final Material material;
        private final int model;
        private final String armorType;
        private final String armorSlot;

        private File armorLayer1;
        private File armorLayer2;
        private File iconTexture;

        public OptifineArmor(File texturesDirectory, ItemArmorConfig itemData, Material material, int model) {
            this.path = itemData.getArmorTexture();
            this.key = itemData.getArmorKey();
            this.material = material;
            this.model = model;

            // Material names are split on underscores, so DIAMOND_HELMET gives type diamond and
            // slot helmet.
            String[] parts = material.name().toLowerCase().split("_");

            // Only a two-part name ending in one of the four armor slots is used as is. Anything
            // else, such as ELYTRA or CARVED_PUMPKIN, keeps its first part as the type and falls
            // back to slot helmet.
            if (parts.length == 2 && (parts[1].equals("helmet") || parts[1].equals("chestplate") || parts[1].equals("leggings") || parts[1].equals("boots"))) {
                this.armorType = parts[0];
                this.armorSlot = parts[1];
            } else {
                // Our armor item's material doesnt actually have a name indicating it's in an armor slot, manually entered in yml config
                this.armorType = parts[0];
                this.armorSlot = "helmet";
            }

            File baseDir = new File(texturesDirectory, this.path);

            // Layer images are always looked up in the parent folder of the configured path. For
            // example, path armor/ruby with key ruby gives textures/armor/ruby_layer_1.png.
            this.armorLayer1 = new File(baseDir.getParentFile(), this.key + "_layer_1.png");
            this.armorLayer2 = new File(baseDir.getParentFile(), this.key + "_layer_2.png");
            // Without a parent item, iconTexture stays null, which is why the copy step checks it
            // for null.
            if (itemData.getParentItem() != null) {
                if (itemData.getParentItem().getItemModelData().getTextures().isEmpty()) {
                    // When the parent has no model textures, the icon is taken from inside the
                    // path folder as underscore plus slot, for example
                    // textures/armor/ruby/_helmet.png.
                    this.iconTexture = new File(texturesDirectory, this.path + File.separator + "_" + this.armorSlot + ".png");
                } else {
                    // Otherwise the first texture in the parent's texture map, in that map's
                    // iteration order, supplies the icon file.
                    for (ItemTextureConfig texture : itemData.getParentItem().getItemModelData().getTextures().values()) {
                        this.iconTexture = texture.getSourceFile();
                        break;
                    }
                }
            }
        }

        public void generateConfigFiles(File armorFolder) {

            File outputFile = null;
            String textureKey = this.key.toLowerCase();
            // Each file has its own try, so a failed layer file still lets the icon file be
            // written. outputFile is reset between the two so each log names its own file.
            try {
                // The file name keeps the key's original case, while the texture names written
                // inside use the lowercased key.
                outputFile = new File(armorFolder, this.key + "_" + this.armorSlot + "_layer.properties");

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
                    writer.write("type=armor\n");
                    // Example: key Ruby, material DIAMOND_HELMET and model 1001 give
                    // items=diamond_helmet, texture.diamond_layer_1=ruby_layer_1 and
                    // nbt.CustomModelData=1001. These match the ruby_layer_1.png copied by the
                    // generator.
                    writer.write("items=" + this.armorType + "_" + this.armorSlot+"\n");
                    writer.write("texture."+this.armorType+"_layer_1=" + textureKey + "_layer_1\n");
                    writer.write("texture."+this.armorType+"_layer_2=" + textureKey + "_layer_2\n");
                    writer.write("nbt.CustomModelData="+this.model+"\n");
                }
            } catch (IOException e) {
                GenerationLog.error("Failed to write Optifine layer properties " + (outputFile == null ? "unknown" : outputFile.getAbsolutePath()), e);
            }

            outputFile = null;
            try {
                outputFile = new File(armorFolder, this.key + "_" + this.armorSlot + "_icon.properties");
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
                    writer.write("type=item\n");
                    writer.write("items=" + this.armorType + "_" + this.armorSlot+"\n");
                    // Points at the icon copied as set_slot.png, for example ruby_helmet.
                    writer.write("texture=" + textureKey + "_" + this.armorSlot+"\n");
                    writer.write("nbt.CustomModelData="+this.model+"\n");
                }
            } catch (IOException e) {
                GenerationLog.error("Failed to write Optifine icon properties " + (outputFile == null ? "unknown" : outputFile.getAbsolutePath()), e);
            }

        }
    }
}
