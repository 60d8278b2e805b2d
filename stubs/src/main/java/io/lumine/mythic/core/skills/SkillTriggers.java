// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.lumine.mythic.api.skills.SkillTrigger;

/** The host's skill triggers. */
public final class SkillTriggers {
    private SkillTriggers() {
    }

    /**
     * This stub declares only the triggers listed here. MythicMobs declares more, such as those
     * for entering combat or teleporting. Any other ~on name reaches a line only through the
     * SkillTrigger.create call in SkillMechanic.getTrigger.
     */
    public static final SkillTrigger DEFAULT = SkillTrigger.create("DEFAULT", "COMBAT");
    public static final SkillTrigger API = SkillTrigger.create("API");
    public static final SkillTrigger ATTACK = SkillTrigger.create("ATTACK");
    public static final SkillTrigger ARMOR_EQUIP = SkillTrigger.create("ARMOR_EQUIP");
    public static final SkillTrigger ARMOR_UNEQUIP = SkillTrigger.create("ARMOR_UNEQUIP");
    public static final SkillTrigger BLOCK_BREAK = SkillTrigger.create("BLOCK_BREAK");
    public static final SkillTrigger BLOCK_PLACE = SkillTrigger.create("BLOCK_PLACE");
    public static final SkillTrigger CONSUME = SkillTrigger.create("CONSUME");
    public static final SkillTrigger CROUCH = SkillTrigger.create("CROUCH");
    public static final SkillTrigger DAMAGED = SkillTrigger.create("DAMAGED");
    public static final SkillTrigger DEATH = SkillTrigger.create("DEATH");
    public static final SkillTrigger FISH = SkillTrigger.create("FISH");
    public static final SkillTrigger FISH_BITE = SkillTrigger.create("FISH_BITE", "BITE");
    public static final SkillTrigger FISH_CATCH_ENTITY = SkillTrigger.create("FISH_CATCH_ENTITY");
    public static final SkillTrigger FISH_CATCH_FISH = SkillTrigger.create("FISH_CATCH_FISH");
    public static final SkillTrigger FISH_FAIL = SkillTrigger.create("FISH_FAIL");
    public static final SkillTrigger FISH_GROUND = SkillTrigger.create("FISH_GROUND");
    public static final SkillTrigger FISH_REEL = SkillTrigger.create("FISH_REEL");
    public static final SkillTrigger INTERACT = SkillTrigger.create("INTERACT");
    public static final SkillTrigger ITEM_DROP = SkillTrigger.create("ITEM_DROP", "DROP");
    public static final SkillTrigger ITEM_PICKUP = SkillTrigger.create("ITEM_PICKUP");
    public static final SkillTrigger JOIN = SkillTrigger.create("JOIN");
    public static final SkillTrigger JUMP = SkillTrigger.create("JUMP");
    public static final SkillTrigger KILL = SkillTrigger.create("KILL");
    public static final SkillTrigger KILLPLAYER = SkillTrigger.create("KILLPLAYER");
    public static final SkillTrigger PRESS_F = SkillTrigger.create("PRESS_F", "SWAPHANDS");
    public static final SkillTrigger PRESS_Q = SkillTrigger.create("PRESS_Q", "DROPITEM");
    public static final SkillTrigger PRESS_CTRLQ = SkillTrigger.create("PRESS_CTRLQ");
    public static final SkillTrigger PROJECTILE_HIT = SkillTrigger.create("PROJECTILE_HIT", "HIT");
    public static final SkillTrigger PROJECTILE_LAND = SkillTrigger.create("PROJECTILE_LAND", "LAND");
    public static final SkillTrigger PROJECTILE_THROW = SkillTrigger.create("PROJECTILE_THROW", "THROW");
    public static final SkillTrigger RESPAWN = SkillTrigger.create("RESPAWN");
    public static final SkillTrigger RIGHTCLICK = SkillTrigger.create("RIGHTCLICK");
    public static final SkillTrigger SHOOT = SkillTrigger.create("SHOOT", "BOWSHOOT");
    public static final SkillTrigger SIGNAL = SkillTrigger.create("SIGNAL");
    public static final SkillTrigger SPAWN = SkillTrigger.create("SPAWN");
    public static final SkillTrigger SPLASH_POTION = SkillTrigger.create("SPLASH_POTION");
    public static final SkillTrigger SWING = SkillTrigger.create("SWING", "LEFTCLICK");
    public static final SkillTrigger TIMER = SkillTrigger.create("TIMER");
    public static final SkillTrigger TRIDENT_THROW = SkillTrigger.create("TRIDENT_THROW");
    public static final SkillTrigger UNCROUCH = SkillTrigger.create("UNCROUCH");
    public static final SkillTrigger USE = SkillTrigger.create("USE");
}
