// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The result of a station (anvil, smithing table...) is being prepared; a listener may change it. */
public abstract class PrepareInventoryResultEvent extends InventoryEvent {

    private ItemStack result;

    /** The station shows the prepared result until a listener changes it. */
    protected PrepareInventoryResultEvent(InventoryView inventory, ItemStack result) {
        super(inventory);
        setResult(result);
    }

    /** Sets the result and shows it in the station's result slot. */
    public void setResult(ItemStack result) {
        this.result = result;
        putResult(result);
    }

    /** Puts the result into the station inventory. */
    protected abstract void putResult(ItemStack result);
}
