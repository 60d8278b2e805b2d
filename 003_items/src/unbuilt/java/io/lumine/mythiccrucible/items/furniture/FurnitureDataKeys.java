package io.lumine.mythiccrucible.items.furniture;

import io.lumine.mythiccrucible.MythicCrucible;

import org.bukkit.NamespacedKey;

/**
 * The key strings are written into entity data and read back later, so renaming a string makes
 * existing stored values unreachable. Renaming a field is harmless.
 */
public class FurnitureDataKeys {

    /**
     * Keys are created when the class loads, and MythicCrucible.inst() must already return the
     * plugin instance by then.
     */
    public static final NamespacedKey FURNITURE_TYPE = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_TYPE");

    /**
     * Defines what Furniture item this is
     */
    public static final NamespacedKey FURNITURE_ID = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_ID");

    /**
     * Defines the base block
     */
    public static final NamespacedKey FURNITURE_BASE = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_BASE");

    /**
     * Defines the current furniture orientation.
     */
    public static final NamespacedKey FURNITURE_ORIENTATION = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_ORIENTATION");

    /**
     * The current health of a piece of furniture
     */
    public static final NamespacedKey FURNITURE_HEALTH = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_HP");

    /**
     * Who last hit this furniture
     */
    public static final NamespacedKey FURNITURE_LAST_HIT = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_LH");

    public static final NamespacedKey FURNITURE_SEAT = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_SEAT");

    /**
     * Defines what seats belong to this furniture
     */
    public static final NamespacedKey FURNITURE_SEATS = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_SEATS");

    /**
     * Defines the light sources of the furniture
     */
    public static final NamespacedKey FURNITURE_LIGHTS = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_LIGHTS");

    /**
     * Defines the persisted inventory for furniture.
     */
    public static final NamespacedKey FURNITURE_INVENTORY = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_INVENTORY");
}
