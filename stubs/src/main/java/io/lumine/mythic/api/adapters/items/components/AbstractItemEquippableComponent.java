// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.adapters.items.components;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;

/** The equippable part of an item: the equipment model shown when worn. */
public class AbstractItemEquippableComponent extends AbstractItemComponent {
    private NamespacedKey model;

    public AbstractItemEquippableComponent(MythicItem item) {
        super(item);
    }

    public void setModel(NamespacedKey model) {
        this.model = model;
    }

    @Override
    public void apply(MythicItem item, PlaceholderMeta meta, AbstractItemStack stack) {
        ItemStack bukkit = BukkitAdapter.adapt(stack);
        ItemMeta im = bukkit.getItemMeta();
        if (im == null) return;
        EquippableComponent eq = im.getEquippable();
        if (model != null) eq.setModel(model);
        im.setEquippable(eq);
        bukkit.setItemMeta(im);
    }
}
