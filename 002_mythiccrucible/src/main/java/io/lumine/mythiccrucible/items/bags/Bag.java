/*
 * Marks inventory holders that are bags; BagImpl is the implementation.
 */
package io.lumine.mythiccrucible.items.bags;

import org.bukkit.inventory.InventoryHolder;

public interface Bag extends InventoryHolder {


}
