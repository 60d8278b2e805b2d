// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Arrows and tridents: base damage and the item picked back up. */
public class AbstractArrow extends Projectile {

    /** Who may pick the arrow back up. */
    public enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private double damage = 2.0;
    private PickupStatus pickupStatus = PickupStatus.ALLOWED;
    private ItemStack itemStack;

    public AbstractArrow(Location location) {
        super(location);
    }

    public void setDamage(double damage) { this.damage = damage; }

    public PickupStatus getPickupStatus() { return pickupStatus; }

    public void setPickupStatus(PickupStatus status) { this.pickupStatus = status; }

    public ItemStack getItemStack() { return itemStack == null ? ItemStack.empty() : itemStack.clone(); }

    public void setItemStack(ItemStack stack) { this.itemStack = stack == null ? null : stack.clone(); }
}
