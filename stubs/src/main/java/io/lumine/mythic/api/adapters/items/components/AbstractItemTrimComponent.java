// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.adapters.items.components;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.constants.ItemKeys;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** The armor trim of an item (material and pattern); recorded on the stack as {@code material;pattern}. */
public class AbstractItemTrimComponent extends AbstractItemComponent {
    private PlaceholderString trimMaterial;
    private PlaceholderString trimPattern;

    public AbstractItemTrimComponent(MythicItem item, String material, String pattern) {
        super(item);
        this.trimMaterial = PlaceholderString.of(material);
        this.trimPattern = PlaceholderString.of(pattern);
    }

    public void setTrimMaterial(PlaceholderString trimMaterial) {
        this.trimMaterial = trimMaterial;
    }

    public void setTrimPattern(PlaceholderString trimPattern) {
        this.trimPattern = trimPattern;
    }

    @Override
    public void apply(MythicItem item, PlaceholderMeta meta, AbstractItemStack stack) {
        ItemStack bukkit = BukkitAdapter.adapt(stack);
        ItemMeta im = bukkit.getItemMeta();
        if (im == null) return;
        // This stub only writes the resolved "material;pattern" string into the persistent data
        // container, whereas the host applies a real armor trim to the item's meta.
        im.getPersistentDataContainer().set(ItemKeys.TRIM, PersistentDataType.STRING,
                trimMaterial.get(meta) + ";" + trimPattern.get(meta));
        bukkit.setItemMeta(im);
    }
}
