/*
 * Collects armor textures per armor set and writes them into a resource pack's equipment layout.
 * addArmorTexture is called for each item beforehand: it resolves the item's layer and wing images
 * into a ComponentArmor and groups it under its armor key. generateArmorFiles later walks those
 * groups and does three things: it copies each existing image into textures/entity/equipment,
 * writes a layers model per set under models/equipment, and writes an equipment definition per
 * set. Both steps share the armorSets map, so generation only sees items added before it runs.
 * Output is gated by the Enabled setting read under getPropertyNode.
 */
package io.lumine.mythiccrucible.generation.armor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.gson.GsonProvider;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.ItemArmorConfig;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.ArmorDefWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Map;

import lombok.Data;
import lombok.Getter;

public class ComponentArmorGenerator implements PropertyHolder {
    /**
     * Evaluated on each isEnabled and generateArmorFiles call against this holder's node, and
     * defaults to true.
     */
    private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION,"Enabled",true);

    private final PackGenerationManager generator;

    @Getter
    private Map<String, Collection<ComponentArmor>> armorSets;

    public ComponentArmorGenerator(PackGenerationManager generator) {
        this.generator = generator;
        this.armorSets = Maps.newConcurrentMap();
    }

    public boolean isEnabled() {
        return ENABLED.get(this);
    }

    public void addArmorTexture(ItemArmorConfig itemData) {
        itemData.getArmorTexture(); // Relative path
        File texturesFolder = new File(itemData.getPack().getPackFolder("Assets"), "textures");
        // computeIfAbsent creates the list for the first piece of a set. Later pieces with the
        // same key, such as a helmet and boots both keyed ruby, land in the same list and are
        // written as one set.
        Collection<ComponentArmor> list = this.armorSets.computeIfAbsent(itemData.getArmorKey(), (k) -> Lists.newArrayList());
        list.add(new ComponentArmor(texturesFolder, itemData));
    }

    public void generateArmorFiles(File packBaseAssetsFolder) {

        // Returning before any folder is created means a disabled or empty generator leaves no
        // equipment, models or textures folders behind.
        if (!ENABLED.get(this) || armorSets.isEmpty()) {
            return;
        }

        File definitionsFolder = new File(packBaseAssetsFolder, "equipment");

        File modelsFolder = new File(packBaseAssetsFolder, "models");
        File texturesFolder = new File(packBaseAssetsFolder, "textures");

        definitionsFolder.mkdirs();

        File armorModelOutput = io.lumine.mythic.bukkit.utils.files.Files.createDirectory(modelsFolder, "equipment");
        File armorTextureOutput =io.lumine.mythic.bukkit.utils.files.Files.createDirectory(texturesFolder, "entity", "equipment");

        // Iterate our armor
        for (Map.Entry<String, Collection<ComponentArmor>> armorSet : this.armorSets.entrySet()) {

            // Lowercased because it becomes the model and definition file names and the namespaced
            // id. For example, a set keyed Ruby_Set writes ruby_set.json.
            String armorName = armorSet.getKey().toLowerCase();

            // These three folders are the same for every set, so images are told apart only by the
            // lowercased piece key used as the file name.
            File armorFolder = new File(armorTextureOutput, "humanoid");
            File armorLeggingsFolder = new File(armorTextureOutput, "humanoid_leggings");
            File armorWingsFolder = new File(armorTextureOutput, "wings");

            for (ComponentArmor armorPiece : armorSet.getValue()) {

                try {

                    // Copy the assets to the respective textures folder
                    // this cant use Texture File, since different materials in a single set could
                    // use seperate texture files

                    JsonObject layersObject = new JsonObject();
                    // Every layer key added below is given this one array, which is filled only
                    // after the copies. A piece with both layers therefore has humanoid and
                    // humanoid_leggings pointing at the same single texture entry.
                    JsonArray jsonModelArray = new JsonArray();

                    // A layer is copied and listed only when its file exists. A piece whose images
                    // are all missing still writes a model with an empty layers object.
                    if (armorPiece.getArmorLayer1() != null && armorPiece.getArmorLayer1().exists()) {
                        File armorLayer1File = new File(armorFolder, armorPiece.getKey().toLowerCase() + ".png");
                        armorLayer1File.getParentFile().mkdirs();
                        com.google.common.io.Files.copy(armorPiece.getArmorLayer1(), armorLayer1File);
                        layersObject.add("humanoid",jsonModelArray);
                    }
                    if (armorPiece.getArmorLayer2() != null && armorPiece.getArmorLayer2().exists()) {
                        File armorLayer2File = new File(armorLeggingsFolder, armorPiece.getKey().toLowerCase() + ".png");
                        armorLayer2File.getParentFile().mkdirs();
                        com.google.common.io.Files.copy(armorPiece.getArmorLayer2(), armorLayer2File);
                        layersObject.add("humanoid_leggings",jsonModelArray);
                    }
                    if (armorPiece.getWingsLayer() != null && armorPiece.getWingsLayer().exists()) {
                        File armorLayerFile = new File(armorWingsFolder, armorPiece.getKey().toLowerCase() + ".png");
                        armorLayerFile.getParentFile().mkdirs();
                        com.google.common.io.Files.copy(armorPiece.getWingsLayer(), armorLayerFile);
                        layersObject.add("wings",jsonModelArray);
                    }

                    // Build our armor json
                    JsonObject jsonArmorModel = new JsonObject();
                    // The id is mythic: plus the lowercased piece key, which is the name the
                    // images were copied under. For example, key Ruby gives mythic:ruby, matching
                    // humanoid/ruby.png.
                    jsonArmorModel.addProperty("texture", "mythic:"+armorPiece.getKey().toLowerCase());
                    jsonModelArray.add(jsonArmorModel);

                    // Build the layers json
                    JsonObject jsonModelOut = new JsonObject();
                    jsonModelOut.add("layers", layersObject);

                    // Save the layers to a file named after the armor set
                    File armorModelFile = new File(armorModelOutput, armorName+".json");
                    try (FileWriter writer = new FileWriter(armorModelFile)) {
                        GsonProvider.standard().toJson(jsonModelOut, writer);
                    }



                } catch (Throwable ex) {
                    // Catching per piece means a failed copy or write is logged while the
                    // remaining pieces and the set's definition still run.
                    GenerationLog.error("Failed to generate component armor model for " + armorName, ex);
                }

            }

            // Written once per set after all its pieces, even when every piece failed, with the
            // pack namespace prepended to the set name.
            ArmorDefWrapper armorDefinition = ArmorDefWrapper.ofHumanoidArmor(PackGenerationManager.prependNamespace() +armorName);

            File armorDefFile = new File(definitionsFolder, armorName+".json");
            try (FileWriter writer = new FileWriter(armorDefFile)) {
                GsonProvider.standard().toJson(armorDefinition, writer);
            } catch (Throwable ex) {
                GenerationLog.error("Failed to write component armor definition " + armorDefFile.getAbsolutePath(), ex);
            }

        }

    }

    @Override
    public String getPropertyNode() {
        // The manager's node is extended here, and ENABLED.get(this) looks the setting up under
        // the node returned.
        return generator.getPropertyNode() + ".CustomArmor.Components";
    }

    @Data
    public class ComponentArmor {
        private final String path;
        private final String key;

        private File armorLayer1;
        private File armorLayer2;
        private File wingsLayer;

        public ComponentArmor(File texturesDirectory, ItemArmorConfig itemData) {
            this.armorLayer1 = null;
            this.armorLayer2 = null;
            this.wingsLayer = null;

            this.path = itemData.getArmorTexture();
            this.key = itemData.getArmorKey();

            File baseDir = new File(texturesDirectory, this.path);

            // Example: with path armor/ruby and key ruby, the code looks for
            // textures/armor/ruby/ruby_layer_1.png when that folder exists, and otherwise for
            // textures/armor/ruby_layer_1.png beside it. Both branches set all three files, so
            // existence is only checked at copy time.
            if (baseDir.exists() && baseDir.isDirectory()) {
                this.armorLayer1 = new File(baseDir, this.key + "_layer_1.png");
                this.armorLayer2 = new File(baseDir, this.key + "_layer_2.png");

                // An explicit wings texture name replaces the default key_wings.png.
                if (itemData.getWingsTexture() != null) {
                    this.wingsLayer = new File(baseDir, itemData.getWingsTexture() + ".png");
                } else {
                    this.wingsLayer = new File(baseDir, this.key + "_wings.png");
                }

            } else {
                this.armorLayer1 = new File(baseDir.getParentFile(), this.key + "_layer_1.png");
                this.armorLayer2 = new File(baseDir.getParentFile(), this.key + "_layer_2.png");

                if (itemData.getWingsTexture() != null) {
                    this.wingsLayer = new File(baseDir.getParentFile(), itemData.getWingsTexture() + ".png");
                } else {
                    this.wingsLayer = new File(baseDir.getParentFile(), this.key + "_wings.png");
                }
            }
        }
    }
}
