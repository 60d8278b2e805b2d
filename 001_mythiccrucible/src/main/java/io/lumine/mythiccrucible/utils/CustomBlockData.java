package io.lumine.mythiccrucible.utils;

import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Persistent data attached to one block. Blocks have no data container of their own, so the values
 * live in a nested container inside the chunk's container, under a key made from the plugin and the
 * block's position in the chunk (e.g. {@code plugin:x3y64z15}). Every change is written back to
 * the chunk at once; a block whose data becomes empty leaves no entry behind.
 */
public class CustomBlockData implements PersistentDataContainer {

    private final PersistentDataContainer chunkData;
    private final NamespacedKey key;
    private final PersistentDataContainer data;

    public CustomBlockData(Block block, Plugin plugin) {
        this.chunkData = block.getChunk().getPersistentDataContainer();
        this.key = getKey(plugin, block);
        PersistentDataContainer stored = chunkData.get(key, PersistentDataType.TAG_CONTAINER);
        this.data = stored != null ? stored : chunkData.getAdapterContext().newPersistentDataContainer();
    }

    public static CustomBlockData of(Block block, Plugin plugin) {
        return new CustomBlockData(block, plugin);
    }

    /**
     * The key under which a block's data sits in its chunk: x and z within the chunk (0-15) and
     * the world height.
     */
    static NamespacedKey getKey(Plugin plugin, Block block) {
        return new NamespacedKey(plugin, "x" + (block.getX() & 15) + "y" + block.getY() + "z" + (block.getZ() & 15));
    }

    /**
     * Removes every value of this block.
     */
    public void clear() {
        for (NamespacedKey k : data.getKeys()) data.remove(k);
        save();
    }

    private void save() {
        if (data.isEmpty()) {
            chunkData.remove(key);
        } else {
            chunkData.set(key, PersistentDataType.TAG_CONTAINER, data);
        }
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        data.set(key, type, value);
        save();
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return data.get(key, type);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        return data.getOrDefault(key, type, defaultValue);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return data.has(key, type);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return data.has(key);
    }

    @Override
    public void remove(NamespacedKey key) {
        data.remove(key);
        save();
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return data.getKeys();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public void copyTo(PersistentDataContainer other, boolean replace) {
        data.copyTo(other, replace);
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return data.getAdapterContext();
    }
}
