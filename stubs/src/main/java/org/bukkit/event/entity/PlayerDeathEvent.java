// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player dies. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private static final HandlerList handlers = new HandlerList();
    private Component deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessageText) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessageText == null ? null : Component.text(deathMessageText);
    }

    public boolean getKeepInventory() {
        // Always false here, since nothing sets it; Bukkit has setKeepInventory and the server
        // seeds it from the keepInventory rule.
        return keepInventory;
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    public String getDeathMessage() {
        return deathMessage == null ? null : standin.items.Texts.legacy(deathMessage);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
