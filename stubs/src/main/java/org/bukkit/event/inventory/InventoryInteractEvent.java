// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A human acts in an inventory view; the result decides whether it happens. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private Result result;

    protected InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
        this.result = Result.DEFAULT;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return result == Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        result = cancel ? Result.DENY : Result.DEFAULT;
    }
}
