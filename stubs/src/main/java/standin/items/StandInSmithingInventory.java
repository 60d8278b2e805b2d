// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** A smithing table's slots: template 0, base 1, addition 2, result 3. */
public class StandInSmithingInventory extends StandInInventory implements SmithingInventory {

    public StandInSmithingInventory(InventoryHolder holder) {
        super(holder, InventoryType.SMITHING);
    }

    public void setResult(ItemStack result) { setItem(3, result); }
}
