// Stand-in for org.bukkit.Server (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.PrefixLogger;
import standin.StandInBlockData;
import standin.StandInConsole;
import standin.StandInTag;
import standin.items.StandInInventory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in server: worlds, players, plugins, commands, recipes and a tick clock. Ticks and
 * console commands run under one lock, so they never interleave; the thread holding it (or the
 * thread that made the server) counts as the main thread.
 */
public class Server {
    private final File worldContainer;
    private final Logger logger = PrefixLogger.create("Server");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final StandInConsole console = new StandInConsole();
    private final ItemFactory itemFactory = new ItemFactory();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Thread primaryThread = Thread.currentThread();
    private volatile long currentTick;
    private volatile Thread clock;
    private int recipeCounter;

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
    }

    // ---- identity

    public String getMinecraftVersion() {
        // The result is a fixed string taken from a system property or its default, not the
        // version of a running game as on a real server.
        return System.getProperty("standin.mcversion", "1.21.8");
    }

    public Logger getLogger() {
        return logger;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    // ---- clock

    /** Runs one tick: the clock advances and the due tasks run. */
    public void tick() {
        lock.lock();
        try {
            currentTick++;
            scheduler.mainThreadHeartbeat(currentTick);
        } finally {
            lock.unlock();
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Runs the action on the main thread's lock (what the console does with each line). */
    public void runOnMain(Runnable action) {
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    public boolean isPrimaryThread() {
        if (BukkitScheduler.isRunningAsync()) return false;
        return lock.isHeldByCurrentThread() || Thread.currentThread() == primaryThread || Thread.currentThread() == clock;
    }

    /** Starts a daemon thread that ticks every 50 ms. */
    public synchronized void startClock() {
        if (clock != null) return;
        Thread t = new Thread(() -> {
            long next = System.nanoTime();
            while (!Thread.currentThread().isInterrupted() && clock == Thread.currentThread()) {
                try {
                    tick();
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Exception in the tick clock", e);
                }
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    next = System.nanoTime();
                }
            }
        }, "Server thread");
        t.setDaemon(true);
        clock = t;
        t.start();
    }

    public synchronized void stopClock() {
        Thread t = clock;
        clock = null;
        if (t != null) {
            t.interrupt();
            if (t != Thread.currentThread()) {
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Disables the plugins in reverse order (their tasks and listeners go with them) and stops the clock. */
    public void shutdown() {
        runOnMain(() -> {
            pluginManager.disablePlugins();
            scheduler.cancelAllTasks();
        });
        stopClock();
    }

    // ---- worlds

    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public World getWorld(String name) {
        // Names match case-sensitively here. Bukkit servers look worlds up by name ignoring case.
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** The world of that name; made (with its folder under the working folder) when missing. */
    public synchronized World createWorld(String name) {
        World existing = getWorld(name);
        if (existing != null) return existing;
        File folder = new File(worldContainer, name);
        folder.mkdirs();
        World world = new World(this, name, folder);
        worlds.add(world);
        return world;
    }

    // ---- players

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Player getPlayer(UUID uuid) {
        for (Player p : players) if (p.getUniqueId().equals(uuid)) return p;
        return null;
    }

    /** A player joins: placed at the first world's spawn, then PlayerJoinEvent fires. */
    public Player joinPlayer(String name) {
        if (worlds.isEmpty()) throw new IllegalStateException("The server has no world");
        Player[] joined = new Player[1];
        runOnMain(() -> {
            World world = worlds.get(0);
            Player player = new Player(name, world.getSpawnLocation());
            world.addEntity(player);
            players.add(player);
            // Only PlayerJoinEvent fires for this join. On a real server the player first passes
            // login events such as PlayerLoginEvent.
            pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
            joined[0] = player;
        });
        return joined[0];
    }

    // ---- commands

    /** Registers the commands a plugin's plugin.yml declares (name, aliases, "plugin:name"). */
    public synchronized void registerCommands(Plugin plugin) {
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> info = e.getValue();
            if (info.get("description") != null) command.setDescription(String.valueOf(info.get("description")));
            if (info.get("usage") != null) command.setUsage(String.valueOf(info.get("usage")));
            if (info.get("permission") != null) command.setPermission(String.valueOf(info.get("permission")));
            List<String> aliases = new ArrayList<>();
            Object a = info.get("aliases");
            if (a instanceof List<?> l) l.forEach(o -> aliases.add(String.valueOf(o)));
            else if (a != null) aliases.add(String.valueOf(a));
            command.setAliases(aliases);
            String name = e.getKey().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(name, command);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name, command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public synchronized PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line ("reload", "/give x", "plugin:cmd a b"); an unknown command tells the
     * sender so. False when the command is unknown, failed or threw.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return false;
        String[] parts = line.split(" +");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        boolean[] result = new boolean[1];
        runOnMain(() -> {
            try {
                result[0] = command.execute(sender, label, args);
            } catch (CommandException e) {
                logger.log(Level.SEVERE, e.getMessage(), e.getCause());
                result[0] = false;
            }
        });
        return result[0];
    }

    // ---- recipes

    /** Adds a recipe under its key (a generated key for recipes without one); false when the key is taken. */
    public synchronized boolean addRecipe(Recipe recipe) {
        NamespacedKey key = recipe instanceof Keyed k ? k.getKey() : NamespacedKey.minecraft("standin_recipe_" + (++recipeCounter));
        // Here a taken key logs a warning and returns false. On Bukkit servers the same "Duplicate
        // recipe ignored" message comes as an IllegalStateException thrown from addRecipe.
        if (recipes.containsKey(key)) {
            logger.warning("Duplicate recipe ignored with ID " + key);
            return false;
        }
        recipes.put(key, recipe);
        return true;
    }

    public synchronized boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public synchronized Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    /** Iterates over a copy; remove() takes the recipe out of the server. */
    public synchronized Iterator<Recipe> recipeIterator() {
        Iterator<Map.Entry<NamespacedKey, Recipe>> it = new ArrayList<>(recipes.entrySet()).iterator();
        return new Iterator<>() {
            private NamespacedKey last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Recipe next() {
                Map.Entry<NamespacedKey, Recipe> e = it.next();
                last = e.getKey();
                return e.getValue();
            }

            @Override
            public void remove() {
                if (last == null) throw new IllegalStateException();
                removeRecipe(last);
                last = null;
            }
        };
    }

    // ---- inventories, block data, tags

    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, null);
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        // Only Material tags of the blocks and items registries exist in this stub, so any other
        // registry or class gives null. Bukkit also serves tags of other registries, such as
        // fluids and entity types.
        if (clazz != Material.class || !(Tag.REGISTRY_BLOCKS.equals(registry) || Tag.REGISTRY_ITEMS.equals(registry))) return null;
        return (Tag<T>) StandInTag.get(tag);
    }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> clazz) {
        List<Tag<T>> out = new ArrayList<>();
        // For any other registry or class this stub returns an empty list rather than that
        // registry's tags.
        if (clazz != Material.class || !(Tag.REGISTRY_BLOCKS.equals(registry) || Tag.REGISTRY_ITEMS.equals(registry))) return out;
        for (Tag<Material> t : StandInTag.all()) out.add((Tag<T>) (Tag<?>) t);
        return out;
    }

    @Override
    public String toString() {
        return "StandInServer{version=" + getMinecraftVersion() + ", worlds=" + worlds.size() + ", players=" + players.size() + "}";
    }
}
