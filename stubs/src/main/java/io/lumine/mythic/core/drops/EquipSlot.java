// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.BukkitAdapter;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import java.util.Optional;

/** An equipment slot as the host names it. */
public class EquipSlot {
    public static final EquipSlot HEAD = new EquipSlot("HEAD", EquipmentSlot.HEAD);
    public static final EquipSlot CHEST = new EquipSlot("CHEST", EquipmentSlot.CHEST);
    public static final EquipSlot LEGS = new EquipSlot("LEGS", EquipmentSlot.LEGS);
    public static final EquipSlot FEET = new EquipSlot("FEET", EquipmentSlot.FEET);
    public static final EquipSlot HAND = new EquipSlot("HAND", EquipmentSlot.HAND);
    public static final EquipSlot OFFHAND = new EquipSlot("OFFHAND", EquipmentSlot.OFF_HAND);
    public static final EquipSlot NONE = new EquipSlot("NONE", null);
    private static final EquipSlot[] VALUES = {HEAD, CHEST, LEGS, FEET, HAND, OFFHAND, NONE};

    private final String name;
    private final EquipmentSlot bukkitSlot;

    private EquipSlot(String name, EquipmentSlot bukkitSlot) {
        this.name = name;
        this.bukkitSlot = bukkitSlot;
    }

    /** A slot of the plug-in's own, with no server slot behind it. */
    protected EquipSlot(String name) {
        this(name, null);
    }

    public static EquipSlot[] values() {
        return VALUES.clone();
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public EquipmentSlot getBukkitSlot() {
        return bukkitSlot;
    }

    /** The name used to compare slots in item configs. */
    public String getSlotToCheck() {
        return name();
    }

    /** The item the entity wears/holds in this slot. */
    public Optional<AbstractItemStack> get(AbstractEntity entity) {
        if (entity == null || bukkitSlot == null || !(entity.getBukkitEntity() instanceof LivingEntity living)) return Optional.empty();
        EntityEquipment eq = living.getEquipment();
        if (eq == null) return Optional.empty();
        ItemStack item = eq.getItem(bukkitSlot);
        return item == null ? Optional.empty() : Optional.of(BukkitAdapter.adapt(item));
    }

    /** By name (also MAINHAND, OFF_HAND, HELMET, CHESTPLATE, LEGGINGS, BOOTS); NONE when unknown. */
    public static EquipSlot of(String s) {
        if (s == null) return NONE;
        String n = s.trim().toUpperCase().replace("_", "").replace("-", "");
        switch (n) {
            case "HELMET", "HEAD" -> { return HEAD; }
            case "CHEST", "CHESTPLATE", "BODY" -> { return CHEST; }
            case "LEGS", "LEGGINGS" -> { return LEGS; }
            case "FEET", "BOOTS" -> { return FEET; }
            case "HAND", "MAINHAND" -> { return HAND; }
            case "OFFHAND" -> { return OFFHAND; }
            default -> { return NONE; }
        }
    }
}
