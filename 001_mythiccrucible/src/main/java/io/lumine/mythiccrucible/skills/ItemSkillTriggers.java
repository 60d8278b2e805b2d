/*
 * Declares the plug-in's extra skill triggers as static constants, each made by one
 * SkillTrigger.create call with its name when the class is initialized; the headings only group
 * them and change nothing at run time.
 */
package io.lumine.mythiccrucible.skills;

import io.lumine.mythic.api.skills.SkillTrigger;

/**
 * The skill triggers this plug-in adds to the host's triggers. Each is registered with the host
 * by name (or taken from it when already there), so an item skill line "~onHeld" and
 * ItemSkillTriggers.HELD name the same trigger.
 */
public final class ItemSkillTriggers {
    /**
     * There are no instances; the first use of any constant initializes the class, which creates
     * every trigger in declaration order.
     */
    private ItemSkillTriggers() {}

    // held item
    public static final SkillTrigger HELD = SkillTrigger.create("HELD");
    /**
     * Item configs refer to the string passed to create, not to the field name, so changing the
     * string changes which skill lines fire, while renaming the field does not.
     */
    public static final SkillTrigger UNHELD = SkillTrigger.create("UNHELD");
    public static final SkillTrigger USE_PRIMARY = SkillTrigger.create("USE_PRIMARY");
    public static final SkillTrigger STOP_USING_ITEM = SkillTrigger.create("STOP_USING_ITEM");
    public static final SkillTrigger PRESS_F_HAND = SkillTrigger.create("PRESS_F_HAND");
    public static final SkillTrigger PRESS_F_OFFHAND = SkillTrigger.create("PRESS_F_OFFHAND");
    public static final SkillTrigger PICKUP = SkillTrigger.create("PICKUP");
    public static final SkillTrigger ITEM_DAMAGED = SkillTrigger.create("ITEM_DAMAGED");
    public static final SkillTrigger ITEM_BREAK = SkillTrigger.create("ITEM_BREAK");
    public static final SkillTrigger AUGMENTED = SkillTrigger.create("AUGMENTED");
    public static final SkillTrigger CRAFT = SkillTrigger.create("CRAFT");

    // inventory clicks
    public static final SkillTrigger INVENTORY_PLACE = SkillTrigger.create("INVENTORY_PLACE");
    public static final SkillTrigger INVENTORY_TAKE = SkillTrigger.create("INVENTORY_TAKE");
    public static final SkillTrigger INVENTORY_MOVE = SkillTrigger.create("INVENTORY_MOVE");
    public static final SkillTrigger DRAG_DROP = SkillTrigger.create("DRAG_DROP");

    // block breaking
    public static final SkillTrigger START_DESTROY_BLOCK = SkillTrigger.create("START_DESTROY_BLOCK");
    public static final SkillTrigger STOP_DESTROY_BLOCK = SkillTrigger.create("STOP_DESTROY_BLOCK");

    // custom blocks and furniture
    public static final SkillTrigger BLOCK_ROTATE = SkillTrigger.create("BLOCK_ROTATE");
    public static final SkillTrigger BLOCK_SIT = SkillTrigger.create("BLOCK_SIT");
    public static final SkillTrigger PAINT = SkillTrigger.create("PAINT");
    public static final SkillTrigger RANDOM_TICK = SkillTrigger.create("RANDOM_TICK");
    public static final SkillTrigger FURNITURE_INVENTORY_OPEN = SkillTrigger.create("FURNITURE_INVENTORY_OPEN");
    public static final SkillTrigger FURNITURE_INVENTORY_CLOSE = SkillTrigger.create("FURNITURE_INVENTORY_CLOSE");
    /**
     * A name already passed to create gives back the existing trigger, so a new entry needs a name
     * of its own to be a separate trigger.
     */
    public static final SkillTrigger FURNITURE_STATE_CHANGE = SkillTrigger.create("FURNITURE_STATE_CHANGE");
}
