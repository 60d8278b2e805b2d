// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public class Item extends Entity {

    private ItemStack itemStack;
    private UUID owner;
    private boolean canMobPickup = true;

    public Item(Location location) {
        super(location);
    }

    /** The lying stack itself, as the server's mirror: changes to it change the dropped item. */
    public ItemStack getItemStack() {
        if (itemStack == null) itemStack = ItemStack.empty();
        return itemStack;
    }

    public void setItemStack(ItemStack stack) { this.itemStack = stack == null ? null : stack.clone(); }

    public void setOwner(UUID owner) { this.owner = owner; }

    public void setCanMobPickup(boolean can) { this.canMobPickup = can; }
}
