// Stand-in for org.bukkit.Bukkit (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/** Static access to the one server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Sets the server; a second, different server replaces the first only after the first is cleared with null. */
    public static void setServer(Server newServer) {
        if (server != null && newServer != null && server != newServer) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        server = newServer;
    }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static Entity getEntity(UUID uuid) { return server.getEntity(uuid); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
    public static Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }
    public static List<Recipe> getRecipesFor(ItemStack result) { return server.getRecipesFor(result); }
    public static Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }
    public static Inventory createInventory(InventoryHolder owner, int size) { return server.createInventory(owner, size); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static BlockData createBlockData(Material material, String data) { return server.createBlockData(material, data); }
    public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) { return server.getTag(registry, tag, clazz); }
    public static <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> clazz) { return server.getTags(registry, clazz); }
    public static void shutdown() { server.shutdown(); }
}
