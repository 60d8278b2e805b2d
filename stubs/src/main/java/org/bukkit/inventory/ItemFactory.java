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
}
