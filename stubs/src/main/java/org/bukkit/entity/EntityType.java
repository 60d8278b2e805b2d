// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

/** Entity kinds, each with the stand-in class that the world spawns for it. */
public enum EntityType {
    PLAYER(Player.class),
    ARMOR_STAND(ArmorStand.class),
    ITEM_FRAME(ItemFrame.class),
    GLOW_ITEM_FRAME(GlowItemFrame.class),
    PAINTING(Painting.class),
    ITEM_DISPLAY(ItemDisplay.class),
    BLOCK_DISPLAY(BlockDisplay.class),
    TEXT_DISPLAY(TextDisplay.class),
    INTERACTION(Interaction.class),
    ITEM(Item.class),
    ARROW(Arrow.class),
    TRIDENT(Trident.class),
    SNOWBALL(Snowball.class),
    EGG(Egg.class),
    FISHING_BOBBER(FishHook.class),
    SPLASH_POTION(ThrownPotion.class),
    UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /** The type whose class is nearest to the given class (walking up its superclasses). */
    public static EntityType fromEntityClass(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (EntityType t : values()) if (t.entityClass == c) return t;
        }
        return UNKNOWN;
    }
}
