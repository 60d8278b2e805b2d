// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A drop of a vanilla material. */
public class ItemDrop extends Drop implements IItemDrop {
    private final Material material;

    public ItemDrop(String line, Material material, double min, double max, double chance) {
        super(line, material.name(), min, max, chance);
        this.material = material;
    }

    @Override
    public AbstractItemStack getDrop(DropMetadataImpl meta, double amount) {
        return BukkitAdapter.adapt(new ItemStack(material, Math.max(1, (int) amount)));
    }
}
