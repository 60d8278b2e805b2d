package io.lumine.mythiccrucible.items.furniture;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.compatibility.AbstractModelEngineSupport;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.serialize.BlockLocus;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.mobs.model.MobModel;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.items.furniture.types.ArmorStandFurniture;
import io.lumine.mythiccrucible.items.furniture.types.DisplayFurniture;
import io.lumine.mythiccrucible.items.furniture.types.ItemFrameFurniture;
import io.lumine.mythiccrucible.items.furniture.types.ModelEngineFurniture;

import java.util.Collection;
import java.util.Map;
import java.util.OptionalInt;

import lombok.Getter;

import org.bukkit.NamespacedKey;

/**
 * A named look of a furniture item: its model, the frame that shows it, item glow, and the
 * barrier and light blocks around it. The default state is built from the item's Furniture
 * section; the others from "Furniture.States.&lt;name&gt;".
 */
@Getter
public class FurnitureState {

    /**
     * Keys a frame reads from its section. A state that sets any of them gets its own frame;
     * otherwise it shares the item's frame.
     */
    private static final String[] FRAME_KEYS = {
            "Height", "Width", "Billboard", "Brightness", "InterpolationDelay", "InterpolationDuration",
            "Transform", "PitchOffset", "Scale", "GlowingFrame", "Small"
    };

    private final FurnitureItemContext context;
    private final MythicConfig config;
    private final String id;
    private final FurnitureFrame frame;
    private final boolean glowingItem;
    private int customModelData;
    private NamespacedKey itemModel;
    private MobModel mobModel;
    /** Offsets of barrier blocks around the base block, turned with the placement yaw. */
    private final Collection<BlockLocus> barrierOffsets;
    private final Map<BlockLocus, Integer> lightOffsets;

    /**
     * The default state, from values the item context has already read.
     */
    public FurnitureState(FurnitureItemContext context, String id, FurnitureFrame frame, int customModelData,
            boolean defaultState, boolean glowingItem, Collection<BlockLocus> barrierOffsets, Map<BlockLocus, Integer> lightOffsets) {
        this.context = context;
        this.config = context.getConfig();
        this.id = id;
        this.frame = frame;
        this.customModelData = customModelData;
        this.glowingItem = glowingItem;
        this.itemModel = context.getItemModel();
        this.barrierOffsets = barrierOffsets;
        this.lightOffsets = lightOffsets;
    }

    /**
     * A named state from the "States.&lt;id&gt;" section of the furniture config. Keys left out
     * fall back to the item: glow, barriers and lights are those of the default state.
     */
    public FurnitureState(FurnitureItemContext context, MythicConfig furnitureConfig, String id) {
        this.context = context;
        this.id = id;
        this.config = furnitureConfig.getNestedConfig("States." + id);

        FurnitureState base = context.getDefaultState();
        this.glowingItem = config.getBoolean("GlowingItem", context.isGlowingItem());
        this.frame = hasFrameOptions(config) ? createFrame(context, config) : context.getFurnitureFrame();

        if (context.getFurnitureEntityType() == FurnitureEntityType.MODEL_ENGINE) {
            // For model engine furniture "Model" names the entity model, not an item model.
            if (config.isSet("Model")) {
                try {
                    this.mobModel = ((AbstractModelEngineSupport) MythicBukkit.inst().getCompatibility().getModelEngine().get()).createMobModel(null, config);
                } catch (Exception | Error ex) {
                    MythicLogger.error("Could not load the model of furniture state " + id + ": " + ex.getMessage());
                }
            }
        } else {
            readItemModel(config.getString("Model", null));
        }

        if (config.isSet("Barriers")) {
            Collection<BlockLocus> barriers = Sets.newConcurrentHashSet();
            for (String barrier : config.getStringList("Barriers")) {
                barriers.add(BlockLocus.deserialize(barrier));
            }
            this.barrierOffsets = barriers;
        } else {
            this.barrierOffsets = base == null ? Sets.newConcurrentHashSet() : base.getBarrierOffsets();
        }

        if (config.isSet("Lights")) {
            Map<BlockLocus, Integer> lights = Maps.newConcurrentMap();
            for (String light : config.getStringList("Lights")) {
                // "<offset> <level>"; malformed entries are skipped as in the item's own list.
                try {
                    String[] split = light.split(" ");
                    lights.put(BlockLocus.deserialize(split[0]), Integer.parseInt(split[1]));
                } catch (Exception | Error ex) {
                }
            }
            this.lightOffsets = lights;
        } else {
            this.lightOffsets = base == null ? Maps.newConcurrentMap() : base.getLightOffsets();
        }
    }

    /**
     * Reads the item model the same way the item context does: a number is custom model data, a
     * path is generated when implicit generation is on, otherwise it names an existing model.
     * CustomModelData and ItemModel keys override; a Generation section supplies the model when
     * none was given.
     */
    private void readItemModel(String model) {
        if (model != null) {
            OptionalInt number = Numbers.parseInteger(model);
            if (number.isPresent()) {
                this.customModelData = number.getAsInt();
            } else if (MythicCrucible.inst().getConfiguration().doImplicitGeneration()) {
                if (MythicCrucible.inst().getConfiguration().prependItemFolderForGeneration() && !model.startsWith("item/")) {
                    model = "item/" + model;
                }
                config.set("Generation.Model", model);
            } else {
                this.itemModel = NamespacedKey.fromString(model.contains(":") ? model : "minecraft:" + model);
            }
        }
        this.customModelData = config.getInt("CustomModelData", this.customModelData);

        String explicitItemModel = config.getString("ItemModel", null);
        if (explicitItemModel != null) {
            this.itemModel = NamespacedKey.fromString(explicitItemModel.contains(":") ? explicitItemModel : "minecraft:" + explicitItemModel);
        }

        if (config.isSet("Generation")) {
            ItemGenerationData generationData = new ItemGenerationData(context.getManager(), this);
            ((MythicCrucible) context.getManager().getPlugin()).getPackGenerationManager().registerItemGenerationData(generationData);
            if (this.itemModel == null && generationData.getItemModelData() != null) {
                this.itemModel = generationData.getItemModelData().getNamespacedKey();
            }
        }
    }

    private static boolean hasFrameOptions(MythicConfig config) {
        for (String key : FRAME_KEYS) {
            if (config.isSet(key)) return true;
        }
        return false;
    }

    private static FurnitureFrame createFrame(FurnitureItemContext context, MythicConfig config) {
        return switch (context.getFurnitureEntityType()) {
            case ARMOR_STAND -> new ArmorStandFurniture(context, config);
            case MODEL_ENGINE -> new ModelEngineFurniture(context, config);
            case DISPLAY -> new DisplayFurniture(context, config);
            default -> new ItemFrameFurniture(context, config);
        };
    }

    @Override
    public String toString() {
        return "FurnitureState{" + context.getItem().getInternalName() + ":" + id + "}";
    }
}
