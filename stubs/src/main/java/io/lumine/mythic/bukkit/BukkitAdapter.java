// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.adapters.AbstractWorld;
import io.lumine.mythic.bukkit.adapters.BukkitEntity;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.bukkit.adapters.BukkitLocation;
import io.lumine.mythic.bukkit.adapters.BukkitPlayer;
import io.lumine.mythic.bukkit.adapters.BukkitWorld;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Converts between server objects and the host's adapter types. Null gives null. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /** Wraps the stack itself (not a copy): edits through the adapter change it. */
    public static BukkitItemStack adapt(ItemStack item) {
        return item == null ? null : new BukkitItemStack(item);
    }

    /** A new one-item stack of the material. */
    public static BukkitItemStack adapt(Material material) {
        return material == null ? null : new BukkitItemStack(material);
    }

    /** The server stack behind the adapter (the same instance). */
    public static ItemStack adapt(AbstractItemStack item) {
        if (item == null) return null;
        if (item instanceof BukkitItemStack b) return b.getItemStack();
        throw new IllegalArgumentException("Not a server item stack adapter: " + item.getClass().getName());
    }

    public static BukkitEntity adapt(Entity entity) {
        if (entity == null) return null;
        return entity instanceof Player p ? new BukkitPlayer(p) : new BukkitEntity(entity);
    }

    public static BukkitPlayer adapt(Player player) {
        return player == null ? null : new BukkitPlayer(player);
    }

    public static Entity adapt(AbstractEntity entity) {
        return entity == null ? null : entity.getBukkitEntity();
    }

    public static BukkitLocation adapt(Location location) {
        if (location == null) return null;
        return new BukkitLocation(location.getWorld() == null ? null : adapt(location.getWorld()),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public static Location adapt(AbstractLocation location) {
        if (location == null) return null;
        if (!(location instanceof BukkitLocation l)) {
            throw new IllegalArgumentException("Not a server location adapter: " + location.getClass().getName());
        }
        return new Location(adapt(l.getWorld()), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    public static BukkitWorld adapt(World world) {
        return world == null ? null : new BukkitWorld(world);
    }

    public static World adapt(AbstractWorld world) {
        if (world == null) return null;
        if (world instanceof BukkitWorld w) return w.getBukkitWorld();
        throw new IllegalArgumentException("Not a server world adapter: " + world.getClass().getName());
    }
}
