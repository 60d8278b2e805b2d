// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

/** An item frame: one item, its rotation, and frame flags. */
public class ItemFrame extends Hanging {

    private ItemStack item;
    private Rotation rotation = Rotation.NONE;
    private boolean visible = true;
    private boolean fixed;
    private float dropChance = 1.0f;

    public ItemFrame(Location location) {
        super(location);
    }

    public ItemStack getItem() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }

    public void setItem(ItemStack item) { setItem(item, true); }

    /**
     * The playSound flag is ignored in this stub; the server plays the placement sound when it is
     * true.
     */
    public void setItem(ItemStack item, boolean playSound) {
        this.item = item == null ? null : item.clone();
        if (this.item != null) this.item.setAmount(1);
    }

    public Rotation getRotation() { return rotation; }

    public void setRotation(Rotation rotation) { this.rotation = rotation; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void setFixed(boolean fixed) { this.fixed = fixed; }

    public void setItemDropChance(float chance) { this.dropChance = chance; }
}
