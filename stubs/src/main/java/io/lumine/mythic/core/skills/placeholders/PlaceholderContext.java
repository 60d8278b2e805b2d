// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders;

import org.bukkit.inventory.ItemStack;

import java.util.Optional;

/** One placeholder resolution: the meta (may be null) and the item being rendered (may be null). */
public class PlaceholderContext {
    private final PlaceholderMeta meta;
    private final ItemStack itemStack;

    public PlaceholderContext(PlaceholderMeta meta, ItemStack itemStack) {
        this.meta = meta;
        this.itemStack = itemStack;
    }

    public PlaceholderMeta meta() {
        return meta;
    }

    public Optional<ItemStack> getItemStack() {
        if (itemStack != null) return Optional.of(itemStack);
        if (meta != null) {
            Optional<Object> item = meta.getMetadata("item");
            if (item.isPresent() && item.get() instanceof ItemStack stack) return Optional.of(stack);
        }
        return Optional.empty();
    }
}
