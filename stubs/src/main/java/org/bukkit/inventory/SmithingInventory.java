// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

/** A smithing table: template 0, base 1, addition 2, result 3. */
public interface SmithingInventory extends Inventory {

    void setResult(ItemStack result);
}
