// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.Entity;

/** What an entity wears and holds. */
public interface EntityEquipment {

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    ItemStack getBoots();

    Entity getHolder();
}
