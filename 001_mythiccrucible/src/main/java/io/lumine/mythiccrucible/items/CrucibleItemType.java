package io.lumine.mythiccrucible.items;

/**
 * The kind of a Crucible item, read from the item's "Type" option. ITEM is the default; the other
 * kinds attach extra behaviour (a bag inventory, a placeable block or piece of furniture, a hat, a
 * painting variant or a paint brush).
 */
public enum CrucibleItemType {
    ITEM,
    BAG,
    BLOCK,
    FURNITURE,
    HAT,
    PAINTING,
    PAINT_BRUSH
}
