package io.lumine.mythiccrucible.items.furniture.culling;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.DoubleProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.terminable.composite.CompositeTerminable;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.furniture.FurnitureDataKeys;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Hides display furniture from players who are far away. Every few ticks each online player's
 * world is scanned; a display furniture piece beyond the cull distance gets a view range of 0 for
 * that player, and its normal view range back once the player comes near again. Only changes are
 * sent, and only to the one player. Items set "Cullable: false" to stay visible; without the key
 * they are culled.
 *
 * <p>Settings (config-items.yml, under Configuration): Furniture.Culling.Enabled (true),
 * Furniture.Culling.Distance in blocks (64), Furniture.Culling.Interval in ticks (20).
 */
public class FurnitureCullingManager {

    private static final BooleanProp ENABLED = Property.Boolean(Scope.CONFIG_ITEMS, "Furniture.Culling.Enabled", true);
    private static final DoubleProp DISTANCE = Property.Double(Scope.CONFIG_ITEMS, "Furniture.Culling.Distance", 64d);
    private static final IntProp INTERVAL = Property.Int(Scope.CONFIG_ITEMS, "Furniture.Culling.Interval", 20);

    /** The view range a display entity has unless told otherwise. */
    private static final float DEFAULT_VIEW_RANGE = 1.0f;

    private final MythicCrucible plugin;
    private final CompositeTerminable terminables = CompositeTerminable.create();
    /** Per player, the furniture entities currently hidden from them. */
    private final Map<UUID, Set<UUID>> culled = new ConcurrentHashMap<>();
    private volatile boolean running = false;
    private double distance;

    public FurnitureCullingManager(MythicCrucible plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the culling task unless culling is turned off or already running.
     */
    public void start() {
        if (running) return;
        if (!ENABLED.get(plugin.getConfiguration())) return;

        this.distance = DISTANCE.get(plugin.getConfiguration());
        int interval = Math.max(1, INTERVAL.get(plugin.getConfiguration()));
        running = true;

        Schedulers.sync().runRepeating(task -> update(), interval, interval).bindWith(terminables);
        Events.subscribe(PlayerQuitEvent.class)
                .handler(event -> culled.remove(event.getPlayer().getUniqueId()))
                .bindWith(terminables);
    }

    /**
     * Stops the task and shows every hidden piece again.
     */
    public void shutdown() {
        terminables.terminate();
        running = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Set<UUID> hidden = culled.get(player.getUniqueId());
            if (hidden == null) continue;
            for (Entity entity : player.getWorld().getEntities()) {
                if (hidden.contains(entity.getUniqueId())) {
                    ViewRangePacket.sendViewRange(player, entity, DEFAULT_VIEW_RANGE);
                }
            }
        }
        culled.clear();
    }

    /**
     * One pass over all online players.
     */
    public void update() {
        double maxSquared = distance * distance;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Set<UUID> hidden = culled.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet());
            Set<UUID> seen = new HashSet<>();
            Location eye = player.getLocation();

            for (Entity entity : player.getWorld().getEntities()) {
                if (!(entity instanceof ItemDisplay) || !isCullable(entity)) continue;
                UUID id = entity.getUniqueId();
                seen.add(id);

                boolean far = distanceSquared(eye, entity.getLocation()) > maxSquared;
                if (far && hidden.add(id)) {
                    ViewRangePacket.sendViewRange(player, entity, 0f);
                } else if (!far && hidden.remove(id)) {
                    ViewRangePacket.sendViewRange(player, entity, DEFAULT_VIEW_RANGE);
                }
            }
            // Entities that are gone or in another world are forgotten; a client drops them anyway.
            hidden.retainAll(seen);
        }
    }

    private boolean isCullable(Entity entity) {
        String type = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
        if (type == null) return false;
        Optional<CrucibleItem> item = plugin.getItemManager().getItem(type);
        if (item.isEmpty() || item.get().getFurnitureData() == null) return false;
        Boolean cullable = item.get().getFurnitureData().getCullable();
        return cullable == null || cullable;
    }

    private static double distanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
