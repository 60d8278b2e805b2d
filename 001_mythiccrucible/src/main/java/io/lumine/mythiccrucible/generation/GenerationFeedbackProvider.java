/*
 * Builds a one-line context label for generation messages from an ItemGenerationData or a
 * CustomBlockItemContext. The static factories copy the needed fields into strings when the label
 * is made, and toContextString joins them, showing any missing value as "none".
 */
package io.lumine.mythiccrucible.generation;

import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.blocks.CustomBlockItemContext;

/**
 * Names the item or custom block a generation message belongs to, so an error in a long run can
 * be traced back to its config.
 */
public final class GenerationFeedbackProvider {
    private final String kind;
    private final String name;
    private final String pack;
    private final String model;
    private final String material;
    /**
     * Custom model data for items and block id for blocks; 0 when the source was null.
     */
    private final int modelData;

    private GenerationFeedbackProvider(String kind, String name, String pack, String model, String material, int modelData) {
        this.kind = kind;
        this.name = name;
        this.pack = pack;
        this.model = model;
        this.material = material;
        this.modelData = modelData;
    }

    public static GenerationFeedbackProvider fromItem(ItemGenerationData data) {
        // A null source still gives a usable label: "item=none, pack=none, model=none,
        // material=none, cmd=0".
        if (data == null) {
            return new GenerationFeedbackProvider("item", null, null, null, null, 0);
        }
        // A null item makes the name and pack read "none", while the model, material and cmd still
        // come from the data.
        CrucibleItem item = data.getItem();
        return new GenerationFeedbackProvider("item",
                item == null ? null : item.getInternalName(),
                item == null || item.getPack() == null ? null : item.getPack().getName(),
                data.getModel(),
                data.getMaterial() == null ? null : data.getMaterial().name(),
                data.getCustomModelData());
    }

    public static GenerationFeedbackProvider fromBlock(CustomBlockItemContext block) {
        if (block == null) {
            return new GenerationFeedbackProvider("block", null, null, null, null, 0);
        }
        CrucibleItem item = block.getCrucibleItem();
        // The material here is read from the block data, not from the item; null block data gives
        // "none".
        return new GenerationFeedbackProvider("block",
                item == null ? null : item.getInternalName(),
                item == null || item.getPack() == null ? null : item.getPack().getName(),
                block.getBlockModel(),
                block.getBlockData() == null ? null : block.getBlockData().getMaterial().name(),
                block.getBlockId());
    }

    /**
     * For example "item=ruby_sword, pack=gems, model=item/ruby_sword, material=DIAMOND_SWORD,
     * cmd=1001". Unknown parts read "none".
     */
    public String toContextString() {
        // The last label depends on the kind: a block with id 5 and no item ends "block=none,
        // pack=none, model=…, material=…, id=5", while items end with "cmd=".
        return kind + "=" + orNone(name)
                + ", pack=" + orNone(pack)
                + ", model=" + orNone(model)
                + ", material=" + orNone(material)
                + ("block".equals(kind) ? ", id=" : ", cmd=") + modelData;
    }

    private static String orNone(String s) {
        return s == null ? "none" : s;
    }

    @Override
    public String toString() {
        // Returns the same text, so a provider can be joined straight into a message string.
        return toContextString();
    }
}
