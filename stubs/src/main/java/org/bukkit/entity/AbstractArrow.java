// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Arrows and tridents: base damage and the item picked back up. */
public class AbstractArrow extends Projectile {

    private double damage = 2.0;
    private ItemStack itemStack;

    public AbstractArrow(Location location) {
        super(location);
    }

    public double getDamage() { return damage; }

    public void setDamage(double damage) { this.damage = damage; }

    public ItemStack getItemStack() { return itemStack == null ? ItemStack.empty() : itemStack.clone(); }

    public void setItemStack(ItemStack stack) { this.itemStack = stack == null ? null : stack.clone(); }
}
