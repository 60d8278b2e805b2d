// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player stops damaging a block before it breaks. */
public class BlockDamageAbortEvent extends BlockEvent {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final ItemStack itemInHand;

    public BlockDamageAbortEvent(Player player, Block block, ItemStack itemInHand) {
        super(block);
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
