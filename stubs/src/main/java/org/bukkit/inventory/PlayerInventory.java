// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's 41 slots: hotbar 0-8, storage 9-35, boots 36, leggings 37, chestplate 38, helmet 39, off hand 40. */
public interface PlayerInventory extends Inventory, EntityEquipment {

    void setArmorContents(ItemStack[] items);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
