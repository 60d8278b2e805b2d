// Stand-in for org.bukkit.Bukkit (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.util.Collection;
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
        // This stub accepts null to clear the server and accepts the same server twice. Bukkit
        // throws UnsupportedOperationException on any second call once a server is set.
        if (server != null && newServer != null && server != newServer) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        server = newServer;
    }

    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Inventory createInventory(InventoryHolder owner, int size) { return server.createInventory(owner, size); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) { return server.getTag(registry, tag, clazz); }
    public static <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> clazz) { return server.getTags(registry, clazz); }
}
