// Stand-in for the server's block entities (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import org.bukkit.inventory.Inventory;

/** What a placed container block keeps besides its block data: the live inventory and brewing values. */
public final class TileData {
    public Inventory inventory;
    public int fuelLevel;
    public int brewingTime;
}
