package io.lumine.mythiccrucible.generation;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import io.lumine.mythiccrucible.items.furniture.FurnitureState;

import lombok.Getter;

import org.bukkit.Material;

/**
 * The normalised input of one {@link ItemGenerationData}: the item (if any), its material, custom
 * model data, pack, and either the config holding a Generation section or a bare model path.
 */
@Getter
public final class GenerationContext {
    private static final Factory FACTORY = new Factory();

    private final CrucibleItem item;
    private final Material material;
    private final int customModelData;
    private final Pack pack;
    private final MythicConfig config;
    private final String model;

    private GenerationContext(CrucibleItem item, Material material, int customModelData, Pack pack, MythicConfig config, String model) {
        this.item = item;
        this.material = material;
        this.customModelData = customModelData;
        this.pack = pack;
        this.config = config;
        this.model = model;
    }

    public static Factory factory() {
        return FACTORY;
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * An item is read from its own config, with the material and model data of its host item.
         */
        public GenerationContext fromItem(CrucibleItem item) {
            return new GenerationContext(item,
                    item.getMythicItem().getMaterial(),
                    item.getMythicItem().getCustomModelData(),
                    packOf(item),
                    item.getConfig(),
                    null);
        }

        /**
         * Furniture is read from its Furniture section, with the furniture's own material and model
         * data.
         */
        public GenerationContext fromFurnitureContext(FurnitureItemContext furniture) {
            return new GenerationContext(furniture.getItem(),
                    furniture.getMaterial(),
                    furniture.getCustomModelData(),
                    packOf(furniture.getItem()),
                    furniture.getConfig(),
                    null);
        }

        /**
         * A furniture state keeps the furniture's material but has its own model data and config.
         */
        public GenerationContext fromFurnitureState(FurnitureState state) {
            FurnitureItemContext furniture = state.getContext();
            return new GenerationContext(furniture.getItem(),
                    furniture.getMaterial(),
                    state.getCustomModelData(),
                    packOf(furniture.getItem()),
                    state.getConfig(),
                    null);
        }

        public GenerationContext fromConfig(Pack pack, Material material, int customModelData, MythicConfig config) {
            return new GenerationContext(null, material, customModelData, pack, config, null);
        }

        public GenerationContext fromModel(Pack pack, Material material, int customModelData, String model) {
            return new GenerationContext(null, material, customModelData, pack, null, model);
        }

        private static Pack packOf(CrucibleItem item) {
            if (item == null) return null;
            Pack pack = item.getPack();
            return pack != null ? pack : item.getMythicItem().getPack();
        }
    }
}
