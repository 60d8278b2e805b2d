// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders;

import io.lumine.mythic.api.adapters.AbstractEntity;
import org.bukkit.inventory.ItemStack;

import java.util.Optional;

/** One placeholder resolution: the meta (may be null) and the item being rendered (may be null). */
public class PlaceholderContext {
    private final PlaceholderMeta meta;
    private final ItemStack itemStack;
    private final AbstractEntity target;

    public PlaceholderContext(PlaceholderMeta meta, ItemStack itemStack) {
        this(meta, itemStack, null);
    }

    public PlaceholderContext(PlaceholderMeta meta, ItemStack itemStack, AbstractEntity target) {
        this.meta = meta;
        this.itemStack = itemStack;
        this.target = target;
    }

    /** The entity named as the target of this resolution, or null. */
    public AbstractEntity getTarget() {
        return target;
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
