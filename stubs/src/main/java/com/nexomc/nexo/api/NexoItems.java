// Stand-in for the Nexo plug-in, written from the plug-in's calls.
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

/** The item registry: ids to item builders. */
public final class NexoItems {

    private static final Map<String, ItemBuilder> ITEMS = new ConcurrentHashMap<>();

    private NexoItems() {
    }

    /** The builder of the item with this id, or null when there is none. */
    public static ItemBuilder itemFromId(String id) {
        return id == null ? null : ITEMS.get(id);
    }

    /** Stand-in entry point: defines (or replaces) the item with this id. */
    public static void register(String id, ItemStack stack) {
        ITEMS.put(id, new ItemBuilder(stack));
    }
}
