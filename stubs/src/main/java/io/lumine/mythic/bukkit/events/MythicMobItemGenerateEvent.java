// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when the host builds a stack of one of its items; listeners may change or replace the
 * stack, and the host hands out whatever stack the event holds afterwards.
 */
public class MythicMobItemGenerateEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    private final MythicItem item;
    private final PlaceholderMeta metadata;
    private ItemStack itemStack;

    public MythicMobItemGenerateEvent(MythicItem item, ItemStack itemStack, PlaceholderMeta metadata) {
        this.item = item;
        this.itemStack = itemStack;
        this.metadata = metadata;
    }

    public MythicItem getItem() {
        return item;
    }

    public PlaceholderMeta getMetadata() {
        return metadata;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
