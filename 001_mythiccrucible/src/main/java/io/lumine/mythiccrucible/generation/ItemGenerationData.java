/*
 * Collects what the resource pack generator needs for one item: model name or path, custom model
 * data, namespace, armor, image transforms, the base item model and its item definition. Every
 * constructor funnels into the GenerationContext one, which rejects a context that has no pack or
 * has neither config nor model. It then reads the config via loadGeneralData, falls back to the
 * pack's GenerationNamespace, and builds ItemModelConfig and the ItemDefinition through
 * ItemDefinitionFactory. Only after both exist is the namespace pushed onto the base model and
 * every entry of extraModels.
 */
package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Lists;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.serialization.ItemDefWrapper;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import io.lumine.mythiccrucible.items.furniture.FurnitureState;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import lombok.Data;
import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

@Getter
public class ItemGenerationData {
    private final ItemManager manager;

    private final CrucibleItem item;
    private final Material material;
    private int customModelData;
    private String namespace;

    private String parent;
    private String model;

    private ItemDefWrapper itemDefinitionData;
    private ItemModelConfig itemModelData;
    private ItemArmorConfig armorData;
    private TransformationData transformationData;

    /**
     * Handed to ItemDefinitionFactory before the namespace pass, so any models it holds by then
     * also receive a namespaced key.
     */
    private Collection<ItemModelConfig> extraModels = Lists.newArrayList();

    public ItemGenerationData(ItemManager manager, GenerationContext context) {
        this.manager = manager;

        this.item = context.getItem();
        this.material = context.getMaterial();
        this.customModelData = context.getCustomModelData();

        if (context.getPack() == null) {
            throw new IllegalArgumentException("GenerationContext requires a Pack.");
        }

        if (context.getConfig() == null && context.getModel() == null) {
            throw new IllegalArgumentException("GenerationContext requires a config or a model.");
        }

        // Must run before the pack fallback below and before ItemModelConfig is built, because it
        // sets model and may replace customModelData; a Generation.Namespace it finds keeps the
        // pack's GenerationNamespace from applying.
        if (context.getConfig() != null) {
            loadGeneralData(context.getConfig());
        }

        if (namespace == null && context.getPack() != null && context.getPack().getConfig() != null) {
            this.namespace = context.getPack().getConfig().getString("GenerationNamespace", null);
        }

        if (context.getConfig() != null) {
            if (context.getItem() != null) {
                this.itemModelData = new ItemModelConfig(context.getItem(), context.getConfig().getNestedConfig("Generation"), this.model);
            } else {
                this.itemModelData = new ItemModelConfig(context.getPack(), this.material, this.customModelData, context.getConfig().getNestedConfig("Generation"), this.model);
            }

            // A positive value, possibly replaced by an integer Model key, becomes the
            // custom_model_data predicate; zero or less adds none.
            if (this.customModelData > 0) {
                this.itemModelData.getPredicate().put("custom_model_data", this.customModelData);
            }

            ItemDefinition baseModel = ItemDefinitionFactory.buildForConfig(context.getItem(), context.getPack(), this.material, this.customModelData, this.itemModelData, context.getConfig().getNestedConfig("Generation"), extraModels, namespace);
            this.itemDefinitionData = new ItemDefWrapper(baseModel);
        } else {
            // On the model-only path no config is read, so the model string comes straight from
            // the context and armor and transform data stay null.
            this.model = context.getModel();
            this.itemModelData = new ItemModelConfig(context.getPack(), this.material, this.customModelData, null, this.model);

            if (this.customModelData > 0) {
                this.itemModelData.getPredicate().put("custom_model_data", this.customModelData);
            }

            ItemDefinition baseModel = ItemDefinitionFactory.buildForModel(context.getItem(), context.getPack(), this.material, this.customModelData, this.itemModelData, this.model, extraModels, namespace);
            this.itemDefinitionData = new ItemDefWrapper(baseModel);
        }

        // Now we know we'll have model data and spread it
        if (namespace != null) {
            applyNamespace(this.itemModelData);
            this.extraModels.forEach(this::applyNamespace);
        }

        if (context.getConfig() != null) {
            // HideBones also yields TransformationData, built from the whole config so it still
            // reads the Generation.Transform section; it replaces any instance loadGeneralData
            // made.
            if (context.getConfig().isSet("Generation.HideBones")) {
                this.transformationData = new TransformationData(context.getConfig());
            }
        }
    }

    /**
     * Drops a leading "item/" from the model path before keying it, so path "item/gems/ruby" under
     * namespace "mypack" becomes mypack:gems/ruby. A null path leaves the key unset.
     */
    private void applyNamespace(ItemModelConfig modelConfig) {
        if (modelConfig == null || namespace == null) return;

        var finalKey = modelConfig.getPath();
        if (finalKey != null && finalKey.startsWith("item/")) {
            finalKey = finalKey.substring(5);
        }

        if (finalKey != null) {
            modelConfig.setNamespacedKey(new NamespacedKey(namespace, finalKey));
        }
    }

    /**
     * These convenience constructors only pick a GenerationContext factory method; all checks
     * happen in the main constructor.
     */
    public ItemGenerationData(ItemManager manager, CrucibleItem item) {
        this(manager, GenerationContext.factory().fromItem(item));
    }

    public ItemGenerationData(ItemManager manager, FurnitureItemContext furniture) {
        this(manager, GenerationContext.factory().fromFurnitureContext(furniture));
    }

    public ItemGenerationData(ItemManager manager, FurnitureState furnitureState) {
        this(manager, GenerationContext.factory().fromFurnitureState(furnitureState));
    }

    public ItemGenerationData(ItemManager manager, Pack pack, Material material, int customModelData, MythicConfig config) {
        this(manager, GenerationContext.factory().fromConfig(pack, material, customModelData, config));
    }

    public ItemGenerationData(ItemManager manager, Pack pack, Material material, int customModelData, String config) {
        this(manager, GenerationContext.factory().fromModel(pack, material, customModelData, config));
    }

    private void loadGeneralData(MythicConfig config) {
        this.model = config.getString(new String[]{ "Generation", "Generation.Model" }, null);

        // An integer Model sets customModelData. A string Model counts as the model name only when
        // no Generation model was given and implicit generation is enabled, as in Model: 1001
        // versus Model: ruby_sword.
        if (config.isSet("Model") && config.isInt("Model")) {
            this.customModelData = config.getInt("Model");
        } else if (this.model == null && MythicCrucible.inst().getConfiguration().doImplicitGeneration()) {
            var maybe = config.getString("Model", null);
            if (maybe != null) {
                this.model = maybe;
            }
        }

        this.parent = config.getString("Generation.Parent", null);

        if (config.isSet("Generation.Namespace")) {
            this.namespace = config.getString("Generation.Namespace");
        }

        // Armor needs an item, so pure config or model contexts skip it; it uses the item's pack
        // and receives this object before its model data exists.
        if (config.isSet("Generation.Armor") && this.item != null) {
            this.armorData = new ItemArmorConfig(this.item.getPack(), this, config);
        }

        // Fallback order for the model name: Generation or Generation.Model, string Model,
        // Generation.Texture, Generation.Name, then the config's own key.
        if (this.model == null) {
            if (config.isSet("Generation.Texture")) {
                this.model = config.getString("Generation.Texture", null);
            }
        }

        if (this.model == null) {
            this.model = config.getString("Generation.Name", config.getKey());
        }

        if (config.isSet("Generation.Transform")) {
            this.transformationData = new TransformationData(config);
        }

    }

    /**
     * Holds image edits for a generated texture, where a null field means leave that property
     * unchanged; each instance gets a fresh random uniqueId.
     */
    @Data
    public static class TransformationData {
        private final UUID uniqueId;

        private Boolean flipHorizontal;
        private Boolean flipVertical;
        private Integer rotationDegree;

        private Chroma colorize;
        private Double hueShift;
        private Double saturation;
        private Double brightness;

        public TransformationData(MythicConfig config) {
            this.uniqueId = UUID.randomUUID();
            this.colorize = null;
            this.hueShift = null;
            this.saturation = null;
            this.brightness = null;

            config = config.getNestedConfig("Generation.Transform");
            flipHorizontal = config.getBoolean("FlipHorizontal", false);
            flipVertical = config.getBoolean("FlipVertical", false);
            rotationDegree = config.getInteger("Rotate", 0);
            // Neutral values become null: rotation 0, hue shift 0, and saturation or brightness
            // below zero, which includes the -1 default. Flips stay false rather than null.
            if (rotationDegree == 0) { rotationDegree = null; }
            colorize = config.getColor("Color", null);
            hueShift = config.getDouble("HueShift", 0D);
            if (hueShift == 0) { hueShift = null; }
            saturation = config.getDouble("Saturation", -1D);
            if (saturation < 0) { saturation = null; }
            brightness = config.getDouble("Brightness", -1D);
            if (brightness < 0) { brightness = null; }
        }

        /**
         * Copies every setting onto a new ImageProcessor for the given file, nulls included; any
         * IOException propagates to the caller.
         */
        public ImageProcessor getImageProcessor(File in) throws IOException {
            var imageProcessor = new ImageProcessor(in);
            imageProcessor.setFlipHorizontal(flipHorizontal);
            imageProcessor.setFlipVertical(flipVertical);
            imageProcessor.setRotationDegree(rotationDegree);
            imageProcessor.setColorize(colorize);
            imageProcessor.setHueShift(hueShift);
            imageProcessor.setSaturation(saturation);
            imageProcessor.setBrightness(brightness);

            return imageProcessor;
        }
    }


}
