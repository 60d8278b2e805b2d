// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.menu;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Behaviour behind a custom menu button named in a menu file: it may change the icon shown to a
 * viewer and handle that viewer's click.
 */
public interface ButtonFunction {

    /** The icon shown to this viewer; the configured icon unchanged by default. */
    default ItemStack getIcon(Player viewer, ItemStack icon) {
        return icon;
    }

    /** Handles a click on the button; true when the click was used. */
    default boolean onClick(Player viewer, InventoryClickEvent event) {
        return false;
    }
}
