// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An anvil's slots: first item 0, second item 1, result 2. */
public class StandInAnvilInventory extends StandInInventory implements AnvilInventory {

    public StandInAnvilInventory(InventoryHolder holder) {
        super(holder, InventoryType.ANVIL);
    }

    public ItemStack getResult() { return getItem(2); }

    public void setResult(ItemStack result) { setItem(2, result); }
}
