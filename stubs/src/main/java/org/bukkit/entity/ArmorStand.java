// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** An armor stand: equipment slots and display flags. */
public class ArmorStand extends LivingEntity {

    private boolean visible = true;
    private boolean small;
    private boolean canTick = true;

    public ArmorStand(Location location) {
        super(location);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { getEquipment().setItem(slot, item); }

    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }

    public void setSmall(boolean small) { this.small = small; }

    public void setCanTick(boolean canTick) { this.canTick = canTick; }
}
