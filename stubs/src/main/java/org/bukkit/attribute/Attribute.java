// Stand-in for org.bukkit.attribute.Attribute (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

/** Entity attributes with the value a new entity starts with. */
public enum Attribute implements Keyed {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.1), ATTACK_DAMAGE(1), ATTACK_SPEED(4), ARMOR(0), ARMOR_TOUGHNESS(0),
    KNOCKBACK_RESISTANCE(0), LUCK(0), SCALE(1), BLOCK_BREAK_SPEED(1), MINING_EFFICIENCY(0),
    BLOCK_INTERACTION_RANGE(4.5), ENTITY_INTERACTION_RANGE(3), GRAVITY(0.08), JUMP_STRENGTH(0.42);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
