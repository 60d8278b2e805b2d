// Stand-in for org.bukkit.block.Block (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Instrument;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.inventory.ItemStack;
import standin.StandInBlockState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A handle on one position of a world. The type and data live in the world (unset = air), so
 * two handles on the same position see the same block.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(this);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    /** A copy of the block's data; change it and set it back with setBlockData. */
    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        String old = world.getBlockData(x, y, z).getAsString();
        world.setType(x, y, z, type);
        if (applyPhysics) updateNeighbours(old);
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        String old = world.getBlockData(x, y, z).getAsString();
        world.setBlockData(x, y, z, data);
        if (applyPhysics) updateNeighbours(old);
    }

    /**
     * When the block really changed, each of the six neighbours gets a BlockPhysicsEvent (carrying
     * the neighbour's own data, as the server passes it); a note block above that is not cancelled
     * takes its instrument from this block, as in the game.
     */
    private void updateNeighbours(String old) {
        if (Bukkit.getServer() == null || old.equals(world.getBlockData(x, y, z).getAsString())) return;
        for (BlockFace face : List.of(BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            Block neighbour = getRelative(face);
            BlockPhysicsEvent event = new BlockPhysicsEvent(neighbour, neighbour.getBlockData(), this);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled() && face == BlockFace.UP && neighbour.getBlockData() instanceof NoteBlock note) {
                note.setInstrument(instrumentOf(getType()));
                neighbour.setBlockData(note, true);
            }
        }
    }

    /** The note block instrument the block beneath gives (a few of the game's materials). */
    private static Instrument instrumentOf(Material below) {
        String n = below.name();
        if (n.endsWith("_PLANKS") || n.endsWith("_LOG") || n.endsWith("_WOOD")) return Instrument.BASS_GUITAR;
        if (n.endsWith("SAND") || n.equals("GRAVEL")) return Instrument.SNARE_DRUM;
        if (n.endsWith("GLASS")) return Instrument.STICKS;
        if (n.equals("STONE") || n.equals("COBBLESTONE") || n.endsWith("_ORE")) return Instrument.BASS_DRUM;
        return Instrument.PIANO;
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        Material t = getType();
        return t == Material.WATER || t == Material.LAVA || t == Material.BUBBLE_COLUMN;
    }

    public boolean isSolid() {
        return getType().isSolid();
    }

    /** A snapshot of this block (type, data and its container contents). */
    public BlockState getState() {
        return StandInBlockState.capture(this);
    }

    /** What breaking the block gives: its own item, when the block has one. */
    public Collection<ItemStack> getDrops() {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        if (!type.isAir() && type.isItem() && type != Material.BARRIER && type != Material.LIGHT && type != Material.BEDROCK) {
            drops.add(new ItemStack(type, 1));
        }
        return drops;
    }

    /** Sets the block to air and drops what it gives; false when it was air already. */
    public boolean breakNaturally() {
        if (isEmpty()) return false;
        Collection<ItemStack> drops = getDrops();
        setType(Material.AIR);
        Location center = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack drop : drops) world.dropItemNaturally(center, drop);
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world == null ? null : world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
