// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.items.StandInItemMeta;

/** Makes item metas for materials; reached through {@code Bukkit.getItemFactory()}. */
public class ItemFactory {

    /** A fresh meta for the material; null for air. */
    public ItemMeta getItemMeta(Material material) {
        return material == null || material.isAir() ? null : StandInItemMeta.forMaterial(material);
    }

    public boolean isApplicable(ItemMeta meta, Material material) {
        return meta != null && material != null && !material.isAir();
    }

    public boolean isApplicable(ItemMeta meta, ItemStack stack) {
        return stack != null && isApplicable(meta, stack.getType());
    }

    public boolean equals(ItemMeta first, ItemMeta second) {
        boolean firstEmpty = first == null || ((StandInItemMeta) first).isEmpty();
        boolean secondEmpty = second == null || ((StandInItemMeta) second).isEmpty();
        if (firstEmpty || secondEmpty) return firstEmpty == secondEmpty;
        return first.equals(second);
    }

    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (material == null || material.isAir()) return null;
        StandInItemMeta copy = ((StandInItemMeta) meta).clone();
        copy.setMaterial(material);
        return copy;
    }

    public ItemStack createItemStack(String input) {
        Material m = Material.matchMaterial(input.contains("[") ? input.substring(0, input.indexOf('[')) : input);
        if (m == null) throw new IllegalArgumentException("Unknown item " + input);
        return new ItemStack(m);
    }
}
