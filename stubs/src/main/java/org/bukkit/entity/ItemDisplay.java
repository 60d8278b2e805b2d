// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A display showing one item. */
public class ItemDisplay extends Display {

    /** Which item model transform the display uses. */
    public enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND,
        HEAD, GUI, GROUND, FIXED
    }

    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public ItemDisplay(Location location) {
        super(location);
    }

    public ItemStack getItemStack() { return item == null ? ItemStack.empty() : item.clone(); }

    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
