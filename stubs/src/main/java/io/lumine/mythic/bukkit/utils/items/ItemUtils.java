// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.items;

import org.bukkit.inventory.ItemStack;

/** Item helpers. */
public final class ItemUtils {

    private ItemUtils() {
    }

    /** True for a real stack: not null, not air, amount above zero. */
    public static boolean isValid(ItemStack item) {
        return item != null && item.getType() != null && !item.getType().isAir() && item.getAmount() > 0;
    }
}
