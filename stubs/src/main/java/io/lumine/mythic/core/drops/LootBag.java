// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.BukkitAdapter;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

/** The result of rolling a drop table: the drops that passed their chance, with rolled amounts. */
public class LootBag {
    private final DropMetadataImpl meta;
    private final List<Drop> lootTable;
    private final List<Drop> drops = new ArrayList<>();
    private final List<Double> amounts = new ArrayList<>();

    public LootBag(DropMetadataImpl meta, List<Drop> lootTable) {
        this.meta = meta;
        this.lootTable = lootTable;
    }

    void add(Drop drop, double amount) {
        drops.add(drop);
        amounts.add(amount);
    }

    /** Every entry of the table the bag was rolled from. */
    public List<Drop> getLootTable() {
        return lootTable;
    }

    /** The entries that dropped. */
    public List<Drop> getDrops() {
        return drops;
    }

    /** The item stacks of the item drops. */
    public List<ItemStack> getItemStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < drops.size(); i++) {
            if (drops.get(i) instanceof IItemDrop d) {
                AbstractItemStack a = d.getDrop(meta, amounts.get(i));
                if (a != null) out.add(BukkitAdapter.adapt(a));
            }
        }
        return out;
    }

    public void drop(AbstractLocation location) {
        drop(location, false);
    }

    /** Drops the item stacks into the world at the location. */
    public void drop(AbstractLocation location, boolean naturally) {
        Location loc = BukkitAdapter.adapt(location);
        if (loc == null || loc.getWorld() == null) return;
        for (ItemStack stack : getItemStacks()) {
            if (naturally) loc.getWorld().dropItemNaturally(loc, stack);
            else loc.getWorld().dropItem(loc, stack);
        }
    }
}
