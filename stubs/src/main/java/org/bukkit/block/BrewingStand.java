// Stand-in for org.bukkit.block.BrewingStand (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.inventory.BrewerInventory;

public interface BrewingStand extends Container {
    void setBrewingTime(int brewTime);

    int getFuelLevel();

    void setFuelLevel(int level);

    @Override
    BrewerInventory getInventory();

    @Override
    BrewerInventory getSnapshotInventory();
}
