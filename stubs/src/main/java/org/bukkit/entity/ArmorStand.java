// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** An armor stand: equipment slots and display flags. */
public class ArmorStand extends LivingEntity {

    private boolean visible = true;
    private boolean small;
    private boolean marker;
    private boolean arms;
    private boolean basePlate = true;
    private boolean canTick = true;

    public ArmorStand(Location location) {
        super(location);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { getEquipment().setItem(slot, item); }

    public ItemStack getItem(EquipmentSlot slot) { return getEquipment().getItem(slot); }

    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }

    public void setSmall(boolean small) { this.small = small; }
    public boolean isSmall() { return small; }

    public void setMarker(boolean marker) { this.marker = marker; }
    public boolean isMarker() { return marker; }

    public void setArms(boolean arms) { this.arms = arms; }
    public boolean hasArms() { return arms; }

    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public boolean hasBasePlate() { return basePlate; }

    public void setCanTick(boolean canTick) { this.canTick = canTick; }
    public boolean canTick() { return canTick; }
}
