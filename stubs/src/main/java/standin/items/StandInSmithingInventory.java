// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.util.Iterator;
import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.SmithingRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;

/** A smithing table's slots: template 0, base 1, addition 2, result 3. */
public class StandInSmithingInventory extends StandInInventory implements SmithingInventory {

    public StandInSmithingInventory(InventoryHolder holder) {
        super(holder, InventoryType.SMITHING);
    }

    public ItemStack getInputTemplate() { return getItem(0); }

    public ItemStack getInputEquipment() { return getItem(1); }

    public ItemStack getInputMineral() { return getItem(2); }

    public ItemStack getResult() { return getItem(3); }

    public void setResult(ItemStack result) { setItem(3, result); }

    /** The registered smithing recipe the three inputs make; null if none. */
    public Recipe getRecipe() {
        Iterator<Recipe> it = Bukkit.getServer().recipeIterator();
        while (it.hasNext()) {
            if (it.next() instanceof SmithingRecipe r && r.getBase() != null && r.getBase().test(getInputEquipment())
                    && r.getAddition() != null && r.getAddition().test(getInputMineral())
                    && (!(r instanceof SmithingTransformRecipe t) || t.getTemplate() == null || t.getTemplate().test(getInputTemplate()))) {
                return r;
            }
        }
        return null;
    }
}
