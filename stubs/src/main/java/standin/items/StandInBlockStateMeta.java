// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.meta.BlockStateMeta;

/** The meta of items whose placed block keeps data (containers, shulker boxes...): it also stores a block state. */
public class StandInBlockStateMeta extends StandInItemMeta implements BlockStateMeta {

    private static final String[] STATEFUL = {"SHULKER_BOX", "CHEST", "BARREL", "FURNACE", "SMOKER", "HOPPER",
            "DISPENSER", "DROPPER", "BREWING_STAND", "BEEHIVE", "BEE_NEST", "SPAWNER", "_SIGN", "_BANNER", "CAMPFIRE",
            "LECTERN", "JUKEBOX", "CRAFTER", "DECORATED_POT", "CHISELED_BOOKSHELF"};

    private BlockState blockState;

    public StandInBlockStateMeta(Material material) {
        super(material);
    }

    /** Whether items of the material carry a block state. */
    public static boolean keepsBlockState(Material material) {
        if (material == null || !material.isBlock()) return false;
        String name = material.name();
        for (String s : STATEFUL) if (name.endsWith(s)) return true;
        return false;
    }

    /** The stored state, or a fresh state of the item's block. */
    public BlockState getBlockState() {
        return blockState != null ? blockState : material.createBlockData().createBlockState();
    }

    @Override
    public boolean isEmpty() { return super.isEmpty() && blockState == null; }

    @Override
    public StandInBlockStateMeta clone() { return (StandInBlockStateMeta) super.clone(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(blockState, ((StandInBlockStateMeta) o).blockState);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
