// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public class Item extends Entity {

    private ItemStack itemStack;
    private UUID owner;
    private UUID thrower;
    private boolean canMobPickup = true;
    private boolean canPlayerPickup = true;
    private int pickupDelay = 10;

    public Item(Location location) {
        super(location);
    }

    public Item(Location location, ItemStack itemStack) {
        super(location);
        setItemStack(itemStack);
    }

    /** The lying stack itself, as the server's mirror: changes to it change the dropped item. */
    public ItemStack getItemStack() {
        if (itemStack == null) itemStack = ItemStack.empty();
        return itemStack;
    }

    public void setItemStack(ItemStack stack) { this.itemStack = stack == null ? null : stack.clone(); }

    public UUID getOwner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; }

    public UUID getThrower() { return thrower; }
    public void setThrower(UUID thrower) { this.thrower = thrower; }

    public boolean canMobPickup() { return canMobPickup; }
    public void setCanMobPickup(boolean can) { this.canMobPickup = can; }

    public boolean canPlayerPickup() { return canPlayerPickup; }
    public void setCanPlayerPickup(boolean can) { this.canPlayerPickup = can; }

    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int delay) { this.pickupDelay = delay; }
}
