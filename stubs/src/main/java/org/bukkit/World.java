// Stand-in for org.bukkit.World (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.persistence.PersistentDataContainer;
import standin.TileData;
import standin.items.StandInPersistentDataContainer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A world of the stand-in server: blocks by position (unset = air), block entities, biomes,
 * entities, game rules, chunks that can be unloaded, and a log of the sounds played in it.
 */
public class World implements Keyed {
    private final Server server;
    private final String name;
    private final File folder;
    private final long seed;
    private final Environment environment;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, TileData> tiles = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final Map<Long, PersistentDataContainer> chunkData = new HashMap<>();
    private final List<PlayedSound> sounds = new CopyOnWriteArrayList<>();
    private Location spawn;

    private record Pos(int x, int y, int z) {
    }

    /** A sound played at a location (tests read these). */
    public record PlayedSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
    }

    public World(Server server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
        // The seed is only the name's hash code here, whereas a real world's seed comes from its
        // saved level data.
        this.seed = name.hashCode();
        String lower = name.toLowerCase(Locale.ROOT);
        // The dimension is guessed from the name's suffix, so "world_nether" gives NETHER, while a
        // real server takes it from how the world was created.
        this.environment = lower.endsWith("_nether") ? Environment.NETHER : lower.endsWith("_the_end") ? Environment.THE_END : Environment.NORMAL;
        // Spawn always starts at 0, 64, 0 here instead of the world's saved spawn point.
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        // Unlike Paper, where the main world's key is its dimension key (minecraft:overworld),
        // this is just the lower-cased world name under the minecraft namespace.
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }

    public File getWorldFolder() {
        return folder;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    // ---- blocks

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public synchronized Material getType(int x, int y, int z) {
        BlockData data = blocks.get(new Pos(x, y, z));
        return data == null ? Material.AIR : data.getMaterial();
    }

    public synchronized BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(new Pos(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public void setType(int x, int y, int z, Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        if (getType(x, y, z) == type) return;
        setBlockData(x, y, z, type.createBlockData());
    }

    /** Stores a copy of the data; a change of type drops the block's old block entity. */
    public synchronized void setBlockData(int x, int y, int z, BlockData data) {
        Pos pos = new Pos(x, y, z);
        BlockData old = blocks.get(pos);
        if (old == null || old.getMaterial() != data.getMaterial()) tiles.remove(pos);
        if (data.getMaterial().isAir()) blocks.remove(pos);
        else blocks.put(pos, data.clone());
    }

    /** The block entity at a position (container contents...), made when asked to. */
    public synchronized TileData getTileData(int x, int y, int z, boolean create) {
        Pos pos = new Pos(x, y, z);
        TileData tile = tiles.get(pos);
        if (tile == null && create) {
            tile = new TileData();
            tiles.put(pos, tile);
        }
        return tile;
    }

    // ---- chunks

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public Chunk getChunkAt(Block block) {
        return getChunkAt(block.getX() >> 4, block.getZ() >> 4);
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /** Chunks are loaded unless unloaded with unloadChunk. */
    public synchronized boolean isChunkLoaded(int x, int z) {
        // Every chunk counts as loaded until unloadChunk is called, unlike a real server, which
        // loads chunks only on demand.
        return !unloadedChunks.contains(chunkKey(x, z));
    }

    /** The persistent data of chunk x, z (made on first use). */
    public synchronized PersistentDataContainer getChunkData(int x, int z) {
        return chunkData.computeIfAbsent(chunkKey(x, z), k -> new StandInPersistentDataContainer());
    }

    /** Loading an unloaded chunk fires EntitiesLoadEvent with the entities standing in it. */
    public boolean loadChunk(int x, int z) {
        boolean was;
        synchronized (this) {
            was = unloadedChunks.remove(chunkKey(x, z));
        }
        if (was) server.getPluginManager().callEvent(new org.bukkit.event.world.EntitiesLoadEvent(getChunkAt(x, z), List.of(getChunkAt(x, z).getEntities())));
        return true;
    }

    /** Unloading a loaded chunk fires EntitiesUnloadEvent with the entities standing in it. */
    public boolean unloadChunk(int x, int z) {
        boolean done;
        synchronized (this) {
            done = unloadedChunks.add(chunkKey(x, z));
        }
        if (done) server.getPluginManager().callEvent(new org.bukkit.event.world.EntitiesUnloadEvent(getChunkAt(x, z), List.of(getChunkAt(x, z).getEntities())));
        return done;
    }

    // ---- game rules

    @SuppressWarnings("unchecked")
    public synchronized <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = gameRules.get(rule);
        // No setter exists in this class, so the rule's default is returned every time, unlike
        // Bukkit, where setGameRule and saved world data change the value.
        return value == null ? rule.getDefaultValue() : (T) value;
    }

    // ---- entities

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUniqueId().equals(uuid)) return e;
        return null;
    }

    /** Puts an entity into this world (spawn and joining players use it). */
    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(BoundingBox.of(location, x, y, z), null);
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        return getNearbyEntities(box, null);
    }

    /** Entities whose position lies in the box (edges included). */
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (l == null) continue;
            // Only the entity's position point is tested, unlike Bukkit, which checks the entity's
            // bounding box against the box.
            if (l.getX() >= box.getMinX() && l.getX() <= box.getMaxX() && l.getY() >= box.getMinY() && l.getY() <= box.getMaxY()
                    && l.getZ() >= box.getMinZ() && l.getZ() <= box.getMaxZ() && (filter == null || filter.test(e))) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> T spawn(Location location, Class<T> cls) {
        return spawn(location, cls, null);
    }

    /**
     * Builds the entity through its public (Location) constructor, lets the function set it up,
     * then adds it to this world.
     */
    public <T extends Entity> T spawn(Location location, Class<T> cls, Consumer<? super T> function) {
        Location at = location.clone();
        at.setWorld(this);
        T entity;
        try {
            Constructor<T> ctor = cls.getConstructor(Location.class);
            entity = ctor.newInstance(at);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + cls.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + cls.getName(), e);
        }
        if (function != null) function.accept(entity);
        addEntity(entity);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        if (type == null || type.getEntityClass() == null) throw new IllegalArgumentException("Cannot spawn " + type);
        return spawn(location, type.getEntityClass());
    }

    public Item dropItem(Location location, ItemStack item) {
        return dropItem(location, item, null);
    }

    public Item dropItem(Location location, ItemStack item, Consumer<? super Item> function) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        ItemStack copy = item.clone();
        return spawn(location, Item.class, dropped -> {
            dropped.setItemStack(copy);
            if (function != null) function.accept(dropped);
        });
    }

    /** Drops the item in the middle of the location's block, like a block breaking. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItemNaturally(location, item, null);
    }

    public Item dropItemNaturally(Location location, ItemStack item, Consumer<? super Item> function) {
        // The drop lands exactly at the block's center, unlike Bukkit, which adds a small random
        // offset and velocity.
        Location at = new Location(this, location.getBlockX() + 0.5, location.getBlockY() + 0.5, location.getBlockZ() + 0.5);
        return dropItem(at, item, function);
    }

    // ---- sounds

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.getKey().toString(), SoundCategory.MASTER, volume, pitch);
    }

    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        // Nothing is heard by players; the call only appends to the sounds log, unlike Bukkit,
        // which sends the sound to players in range.
        sounds.add(new PlayedSound(location == null ? null : location.clone(), sound, category, volume, pitch));
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }

    public enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
