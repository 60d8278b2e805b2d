package io.lumine.mythiccrucible.items.menus.functions.buttons;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.menu.ButtonFunction;
import io.lumine.mythic.core.skills.variables.types.ItemVariable;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.EquippedItem;
import io.lumine.mythiccrucible.items.equippables.CustomEquippable;
import io.lumine.mythiccrucible.items.equippables.CustomEquippablesManager;
import io.lumine.mythiccrucible.profiles.Profile;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A menu button standing for one of the viewer's custom equipment slots ("equippable" or
 * "custom_equippable" function). The button's configured icon names the slot by its display name
 * (an icon called "Ring" is the RING slot); with a single custom slot defined, any icon means that
 * one. The slot is kept from the configured icon, as the drawn icon may be the worn item.
 * The button shows what the viewer wears in the slot, and clicking swaps it with the item on the
 * cursor, if the item may be worn there.
 */
public class CustomEquippableFunction implements ButtonFunction {

    private CustomEquippable slot;

    static CustomEquippable slotOf(ItemStack icon) {
        CustomEquippablesManager manager = MythicCrucible.inst().getItemManager().getCustomEquippablesManager();
        if (icon != null && icon.hasItemMeta()) {
            ItemMeta meta = icon.getItemMeta();
            if (meta.hasDisplayName()) {
                String name = ChatColor.stripColor(meta.getDisplayName()).trim().replace(' ', '_');
                CustomEquippable named = manager.getCustomEquippable(name);
                if (named != null) {
                    return named;
                }
            }
        }
        var types = manager.getCustomEquippableTypes();
        return types.size() == 1 ? manager.getCustomEquippable(types.iterator().next()) : null;
    }

    @Override
    public ItemStack getIcon(Player viewer, ItemStack icon) {
        slot = slotOf(icon);
        if (slot == null) {
            return icon;
        }
        Profile profile = MythicCrucible.inst().getProfileManager().getPlayerProfile(viewer);
        return profile.getEquipment(slot)
                .map(EquippedItem::getItemStack)
                .filter(stack -> !ArmorSlotFunction.isEmpty(stack))
                .map(ItemStack::clone)
                .orElse(icon);
    }

    @Override
    public boolean onClick(Player viewer, InventoryClickEvent event) {
        event.setCancelled(true);
        if (slot == null) {
            return false;
        }
        Profile profile = MythicCrucible.inst().getProfileManager().getPlayerProfile(viewer);
        if (!profile.isValid()) {
            return false;
        }
        ItemStack cursor = event.getCursor();
        ItemStack worn = profile.getEquipment(slot).map(EquippedItem::getItemStack).orElse(null);
        if (ArmorSlotFunction.isEmpty(cursor) && ArmorSlotFunction.isEmpty(worn)) {
            return false;
        }
        var variables = profile.getPlayerData().getVariables();
        if (ArmorSlotFunction.isEmpty(cursor)) {
            // Re-reading the armor finds the variable empty and gives the worn item back to the
            // viewer's inventory.
            variables.remove(slot.getVariableKey());
        } else {
            if (!profile.canEquip(slot, cursor)) {
                return false;
            }
            variables.put(slot.getVariableKey(), new ItemVariable(BukkitAdapter.adapt(cursor.clone())));
            event.setCursor(ArmorSlotFunction.isEmpty(worn) ? null : worn.clone());
        }
        // Re-reading the armor picks the slot's item up from the variable.
        MythicCrucible.inst().getProfileManager().updatePlayerArmor(viewer);
        return true;
    }
}
