package io.lumine.mythiccrucible.items.furniture;

import io.lumine.mythiccrucible.MythicCrucible;

import org.bukkit.NamespacedKey;

/**
 * Keys are built when this class loads and call MythicCrucible.inst(), so the class must not be
 * loaded before the plugin instance exists. The strings are stored in entity and block data, so
 * renaming one leaves existing data unread. Some stored names are shortened (HP, LH, IFO).
 */
public class FurnitureDataKeys {
    public static final NamespacedKey FURNITURE_TYPE = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_TYPE"); //The type of the furniture
    /**
     * Holds the base block's serializeShortForm and is set on barrier and light blocks.
     */
    public static final NamespacedKey FURNITURE_BASE = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_BASE"); //The location of the furniture on the barrier block tile entity
    /**
     * Stored as FLOAT and unboxed by readers, so it must be set before any state change.
     */
    public static final NamespacedKey FURNITURE_ORIENTATION = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_ORIENTATION"); //The yaw of the furniture
    public static final NamespacedKey FURNITURE_HEALTH = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_HP"); //Furniture health
    public static final NamespacedKey FURNITURE_LAST_HIT = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_LH"); //Last time it was hit
    public static final NamespacedKey FURNITURE_HITBOX = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_HITBOX"); //Marks furniture hitboxes
    public static final NamespacedKey FURNITURE_SEAT = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_SEAT"); //Marks a furniture seat
    public static final NamespacedKey FURNITURE_SEATS = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_SEATS"); //Applied to furnitures with seats
    public static final NamespacedKey FURNITURE_LIGHTS = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_LIGHTS");
    public static final NamespacedKey FURNITURE_INVENTORY = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_INVENTORY"); //Applied to furnitures with an inventory
    public static final NamespacedKey FURNITURE_STATE = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_STATE"); //Get the current state of the furniture, else default
    public static final NamespacedKey FURNITURE_STATE_LAST = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_STATE_LAST"); //Get the last state of the furniture
    public static final NamespacedKey FURNITURE_COLOR = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_COLOR"); //The color of the Furniture
    public static final NamespacedKey FURNITURE_INVENTORY_FIRST_OPEN = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_IFO"); //If set, marks if the inventory of a furniture has been open for the first time
    public static final NamespacedKey FURNITURE_VARIABLES = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_VARIABLES"); //Custom variables on a furniture
    public static final NamespacedKey FURNITURE_CONNECTABLE = new NamespacedKey(MythicCrucible.inst(), "FURNITURE_CONNECTABLE"); //Check if Furniture can connect to adjacent Furniture
}
