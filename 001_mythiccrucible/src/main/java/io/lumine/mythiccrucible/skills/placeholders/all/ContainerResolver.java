package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.bukkit.MythicBukkit;

import java.util.Locale;

import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the inventory a placeholder looks at and gives a read-only view of it. Item ids are a
 * host item's internal name, or a material: short ids are "SWORD_NAME" / "DIAMOND", namespaced
 * ids "mythic:SWORD_NAME" / "minecraft:diamond". Counting matches either form, ignoring case.
 */
final class ContainerResolver {
    private ContainerResolver() {}

    /**
     * The inventory the entity (a player) has open, or null when it has none open (only its own
     * crafting grid).
     */
    static @Nullable ContainerView resolveOpen(AbstractEntity entity) {
        if (entity == null || !(entity.getBukkitEntity() instanceof HumanEntity human)) {
            return null;
        }
        InventoryView view = human.getOpenInventory();
        if (view == null) {
            return null;
        }
        Inventory top = view.getTopInventory();
        if (top == null || top.getType() == InventoryType.CRAFTING) {
            return null;
        }
        return new ContainerView(top);
    }

    /**
     * The entity's own inventory: a player's inventory, or the inventory of an entity that holds
     * one (a chest minecart, for example). Null for entities without one.
     */
    static @Nullable ContainerView resolve(AbstractEntity entity) {
        if (entity == null) {
            return null;
        }
        Entity bukkit = entity.getBukkitEntity();
        if (bukkit instanceof HumanEntity human) {
            return new ContainerView(human.getInventory());
        }
        if (bukkit instanceof InventoryHolder holder && holder.getInventory() != null) {
            return new ContainerView(holder.getInventory());
        }
        return null;
    }

    /** "mythic:NAME" for a host item, "minecraft:material" otherwise; null for no stack. */
    static @Nullable String namespacedId(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        String type = MythicBukkit.inst().getItemManager().getMythicTypeFromItem(stack);
        if (type != null) {
            return "mythic:" + type;
        }
        return "minecraft:" + stack.getType().name().toLowerCase(Locale.ROOT);
    }

    /** The host item's internal name, or the material name; "AIR" for no stack. */
    static String shortId(ItemStack stack) {
        if (stack == null) {
            return "AIR";
        }
        String type = MythicBukkit.inst().getItemManager().getMythicTypeFromItem(stack);
        return type != null ? type : stack.getType().name();
    }

    static boolean matches(ItemStack stack, String itemId) {
        if (stack == null || stack.getType().isAir() || itemId == null) {
            return false;
        }
        return shortId(stack).equalsIgnoreCase(itemId) || namespacedId(stack).equalsIgnoreCase(itemId);
    }

    /** A read-only view of one inventory. */
    static final class ContainerView {
        private final Inventory inventory;

        ContainerView(Inventory inventory) {
            this.inventory = inventory;
        }

        Integer size() {
            return inventory.getSize();
        }

        /** The stack in the slot, or null for an empty slot or one outside the inventory. */
        @Nullable ItemStack itemAt(int slot) {
            if (slot < 0 || slot >= inventory.getSize()) {
                return null;
            }
            return inventory.getItem(slot);
        }

        /** Total amount of the item in the whole inventory. */
        Integer countOf(String itemId) {
            return countInRange(0, inventory.getSize() - 1, itemId);
        }

        /** Total amount of the item in slots from..to (both included, kept inside the inventory). */
        Integer countInRange(int from, int to, String itemId) {
            int lo = Math.max(0, Math.min(from, to));
            int hi = Math.min(inventory.getSize() - 1, Math.max(from, to));
            int count = 0;
            for (int slot = lo; slot <= hi; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (matches(stack, itemId)) {
                    count += stack.getAmount();
                }
            }
            return count;
        }
    }
}
