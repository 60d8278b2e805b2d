// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

/** An anvil: first item 0, second item 1, result 2. */
public interface AnvilInventory extends Inventory {

    ItemStack getResult();

    void setResult(ItemStack result);
}
