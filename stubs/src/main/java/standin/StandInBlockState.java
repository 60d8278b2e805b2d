// Stand-in for the server's block states (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import standin.items.StandInBrewerInventory;
import standin.items.StandInInventory;

/**
 * A snapshot of a block: type and data (and, for containers, a copy of the contents). A state of
 * a placed block writes back on update(); a state made from block data alone (an item's stored
 * state) is not placed.
 */
public class StandInBlockState implements BlockState {
    protected final Block block;
    protected BlockData data;

    protected StandInBlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    /** The state of a placed block, of the kind its type needs. */
    public static BlockState capture(Block block) {
        return create(block, block.getBlockData());
    }

    /** A state that belongs to no block (e.g. stored in an item). */
    public static BlockState unplaced(BlockData data) {
        return create(null, data);
    }

    private static BlockState create(Block block, BlockData data) {
        Material type = data.getMaterial();
        if (type == Material.BREWING_STAND) return new Brewing(block, data, false);
        if (type.name().endsWith("SHULKER_BOX")) return new Shulker(block, data, false);
        if (containerSize(type) > 0) return new ContainerState(block, data, false);
        return new StandInBlockState(block, data);
    }

    /** The slot count of a container block, 0 for other blocks. */
    public static int containerSize(Material type) {
        String n = type.name();
        if (n.endsWith("SHULKER_BOX") || n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL")) return 27;
        return switch (n) {
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> 3;
            case "HOPPER", "BREWING_STAND" -> 5;
            case "DISPENSER", "DROPPER", "CRAFTER" -> 9;
            default -> 0;
        };
    }

    /** The live inventory of a placed container, made on first use; its holder is a live state. */
    public static TileData tile(Block block) {
        World world = block.getWorld();
        TileData tile = world.getTileData(block.getX(), block.getY(), block.getZ(), true);
        if (tile.inventory == null) {
            Material type = block.getType();
            if (type == Material.BREWING_STAND) {
                tile.inventory = new StandInBrewerInventory(new Brewing(block, block.getBlockData(), true));
            } else {
                ContainerState holder = type.name().endsWith("SHULKER_BOX") ? new Shulker(block, block.getBlockData(), true)
                        : new ContainerState(block, block.getBlockData(), true);
                tile.inventory = new StandInInventory(holder, containerSize(type), null);
            }
        }
        return tile;
    }

    @Override
    public Block getBlock() {
        if (block == null) throw new IllegalStateException("This block state is not placed");
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes type and data back; without force only when the block still has this state's type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block == null) return true;
        if (block.getType() != getType()) {
            if (!force) return false;
        }
        block.setBlockData(data, applyPhysics);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + data.getAsString() + (block == null ? "" : " at " + block) + "}";
    }

    /** A container: getInventory is the block's live inventory once placed, else the snapshot. */
    public static class ContainerState extends StandInBlockState implements Container {
        protected final boolean live;
        protected Inventory snapshot;

        ContainerState(Block block, BlockData data, boolean live) {
            super(block, data);
            this.live = live;
        }

        protected Inventory newInventory() {
            return new StandInInventory(this, containerSize(getType()), null);
        }

        @Override
        public Inventory getInventory() {
            if (live) return tile(block).inventory;
            return block != null ? tile(block).inventory : getSnapshotInventory();
        }

        @Override
        public Inventory getSnapshotInventory() {
            if (snapshot == null) {
                snapshot = newInventory();
                if (block != null && block.getType() == getType()) {
                    ItemStack[] contents = tile(block).inventory.getContents();
                    ItemStack[] copy = new ItemStack[contents.length];
                    for (int i = 0; i < contents.length; i++) copy[i] = contents[i] == null ? null : contents[i].clone();
                    snapshot.setContents(copy);
                }
            }
            return snapshot;
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (live) return true;
            if (!super.update(force, applyPhysics)) return false;
            if (block != null && snapshot != null) {
                ItemStack[] contents = snapshot.getContents();
                ItemStack[] copy = new ItemStack[contents.length];
                for (int i = 0; i < contents.length; i++) copy[i] = contents[i] == null ? null : contents[i].clone();
                tile(block).inventory.setContents(copy);
            }
            return true;
        }
    }

    public static class Shulker extends ContainerState implements ShulkerBox {
        Shulker(Block block, BlockData data, boolean live) {
            super(block, data, live);
        }
    }

    /** A brewing stand; the live one (holder of the block's inventory) reads and writes the block directly. */
    public static class Brewing extends ContainerState implements BrewingStand {
        private int fuelLevel;
        private int brewingTime;

        Brewing(Block block, BlockData data, boolean live) {
            super(block, data, live);
            if (!live && block != null && block.getType() == Material.BREWING_STAND) {
                TileData tile = tile(block);
                fuelLevel = tile.fuelLevel;
                brewingTime = tile.brewingTime;
            }
        }

        @Override
        protected Inventory newInventory() {
            return new StandInBrewerInventory(this);
        }

        @Override
        public int getFuelLevel() {
            return live ? tile(block).fuelLevel : fuelLevel;
        }

        @Override
        public void setFuelLevel(int level) {
            if (live) tile(block).fuelLevel = level;
            else fuelLevel = level;
        }

        @Override
        public void setBrewingTime(int brewTime) {
            if (live) tile(block).brewingTime = brewTime;
            else brewingTime = brewTime;
        }

        @Override
        public BrewerInventory getInventory() {
            return (BrewerInventory) super.getInventory();
        }

        @Override
        public BrewerInventory getSnapshotInventory() {
            return (BrewerInventory) super.getSnapshotInventory();
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (live) return true;
            if (!super.update(force, applyPhysics)) return false;
            if (block != null) {
                TileData tile = tile(block);
                tile.fuelLevel = fuelLevel;
                tile.brewingTime = brewingTime;
            }
            return true;
        }
    }
}
