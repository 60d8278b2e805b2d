// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta;

/** The anvil repair cost of an item. */
public interface Repairable extends ItemMeta {

    boolean hasRepairCost();

    int getRepairCost();

    void setRepairCost(int cost);

    @Override
    Repairable clone();
}
