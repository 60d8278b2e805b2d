// Stand-in for org.bukkit.enchantments.Enchantment (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The vanilla enchantments, known by key, with their highest level. */
public final class Enchantment implements Keyed {
    /**
     * Only the vanilla enchantments below are registered, each with a fixed max level, so getByKey
     * gives null for any other key, including enchantments that a data pack adds, which the
     * server's registry would return.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4);
    public static final Enchantment RESPIRATION = register("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1);
    public static final Enchantment THORNS = register("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3);
    public static final Enchantment FROST_WALKER = register("frost_walker", 2);
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1);
    public static final Enchantment SOUL_SPEED = register("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak", 3);
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment SMITE = register("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = register("knockback", 2);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2);
    public static final Enchantment LOOTING = register("looting", 3);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment FORTUNE = register("fortune", 3);
    public static final Enchantment POWER = register("power", 5);
    public static final Enchantment PUNCH = register("punch", 2);
    public static final Enchantment FLAME = register("flame", 1);
    public static final Enchantment INFINITY = register("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3);
    public static final Enchantment LURE = register("lure", 3);
    public static final Enchantment LOYALTY = register("loyalty", 3);
    public static final Enchantment IMPALING = register("impaling", 5);
    public static final Enchantment RIPTIDE = register("riptide", 3);
    public static final Enchantment CHANNELING = register("channeling", 1);
    public static final Enchantment MULTISHOT = register("multishot", 1);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", 3);
    public static final Enchantment PIERCING = register("piercing", 4);
    public static final Enchantment DENSITY = register("density", 5);
    public static final Enchantment BREACH = register("breach", 4);
    public static final Enchantment WIND_BURST = register("wind_burst", 3);
    public static final Enchantment MENDING = register("mending", 1);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String id, int maxLevel) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(id), maxLevel);
        BY_KEY.put(e.key, e);
        return e;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
