package io.lumine.mythiccrucible.utils;

import io.lumine.mythic.api.volatilecode.handlers.VolatileItemHandler;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;
import io.lumine.mythiccrucible.MythicCrucible;

import org.bukkit.inventory.ItemStack;

/**
 * Reads and writes the raw tag data of item stacks through the host's item handler.
 */
public final class NBTUtils {

    private NBTUtils() {
    }

    private static VolatileItemHandler handler() {
        return MythicCrucible.core().getVolatileCodeHandler().getItemHandler();
    }

    /**
     * All tag data of the stack.
     */
    public static CompoundTag getNBTData(ItemStack item) {
        return handler().getNBTData(item);
    }

    /**
     * A copy of the stack with the compound stored under the key; the original is left unchanged.
     */
    public static ItemStack setNBTData(ItemStack item, String key, CompoundTag tag) {
        return handler().addNBTData(item, key, tag);
    }
}
