package io.lumine.mythiccrucible.items.furniture;

import java.util.Locale;

/**
 * The entity that carries a furniture piece in the world.
 */
public enum FurnitureEntityType {
    ITEM_FRAME("ITEMFRAME", "FRAME", "GLOW_ITEM_FRAME"),
    ARMOR_STAND("ARMORSTAND", "STAND"),
    DISPLAY("ITEM_DISPLAY", "ITEMDISPLAY", "DISPLAY_ENTITY"),
    MODEL_ENGINE("MODELENGINE", "MEG", "MODEL");

    private final String[] aliases;

    FurnitureEntityType(String... aliases) {
        this.aliases = aliases;
    }

    /**
     * Lenient lookup: case, spaces and dashes are ignored and a few aliases are accepted, e.g.
     * "item-frame", "ArmorStand" or "MEG".
     *
     * @throws IllegalArgumentException when the name matches no type
     */
    public static FurnitureEntityType fromName(String name) {
        if (name == null) throw new IllegalArgumentException("No furniture type given");
        String key = name.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (FurnitureEntityType type : values()) {
            if (type.name().equals(key)) return type;
            for (String alias : type.aliases) {
                if (alias.equals(key)) return type;
            }
        }
        throw new IllegalArgumentException("Unknown furniture type: " + name);
    }
}
