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

    void setItemInOffHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    Entity getHolder();
}
