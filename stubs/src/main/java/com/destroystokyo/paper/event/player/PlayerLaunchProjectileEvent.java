// Stand-in for com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent (Bukkit/Paper server), written from the plug-in's calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** A player launches a projectile from an item (snowball, egg, pearl, trident...). */
public class PlayerLaunchProjectileEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Projectile projectile;
    /**
     * The item stack is stored but never returned and there is no consume flag, unlike Paper,
     * which offers getItemStack and setShouldConsume.
     */
    private final ItemStack itemStack;
    private boolean cancelled;

    public PlayerLaunchProjectileEvent(Player player, ItemStack itemStack, Projectile projectile) {
        super(player);
        this.itemStack = itemStack;
        this.projectile = projectile;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
