// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.block.BrewingStand;

/** A brewing stand: potion slots 0-2, ingredient slot 3, fuel slot 4. */
public interface BrewerInventory extends Inventory {

    ItemStack getIngredient();

    void setIngredient(ItemStack ingredient);

    ItemStack getFuel();

    void setFuel(ItemStack fuel);

    @Override
    BrewingStand getHolder();
}
