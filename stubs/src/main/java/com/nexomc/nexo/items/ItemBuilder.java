// Stand-in for the Nexo plug-in, written from the plug-in's calls.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

/** Builds stacks of one item. */
public class ItemBuilder {

    private final ItemStack template;

    public ItemBuilder(ItemStack template) {
        this.template = template.clone();
    }

    /** A new stack each call, so callers may change it freely. */
    public ItemStack build() {
        return template.clone();
    }
}
