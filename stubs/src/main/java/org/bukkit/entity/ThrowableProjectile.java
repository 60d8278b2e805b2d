// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A thrown projectile shown as an item (snowball, egg, potion). */
public class ThrowableProjectile extends Projectile {

    private ItemStack item;

    public ThrowableProjectile(Location location) {
        super(location);
    }

    public ItemStack getItem() { return item == null ? ItemStack.empty() : item.clone(); }
}
