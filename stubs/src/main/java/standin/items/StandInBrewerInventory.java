// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import org.bukkit.block.BrewingStand;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;

/** A brewing stand's slots: potions 0-2, ingredient 3, fuel 4. */
public class StandInBrewerInventory extends StandInInventory implements BrewerInventory {

    public static final int INGREDIENT = 3;
    public static final int FUEL = 4;

    private final BrewingStand holder;

    public StandInBrewerInventory(BrewingStand holder) {
        super(holder, InventoryType.BREWING);
        this.holder = holder;
    }

    @Override
    public ItemStack getIngredient() { return getItem(INGREDIENT); }

    @Override
    public void setIngredient(ItemStack ingredient) { setItem(INGREDIENT, ingredient); }

    @Override
    public ItemStack getFuel() { return getItem(FUEL); }

    @Override
    public void setFuel(ItemStack fuel) { setItem(FUEL, fuel); }

    @Override
    public BrewingStand getHolder() { return holder; }
}
