// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import standin.items.StandInPersistentDataContainer;

/** An entity in a world: position, identity, flags and its own persistent data. */
public class Entity implements PersistentDataHolder {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final UUID uniqueId = UUID.randomUUID();
    private final PersistentDataContainer data = new StandInPersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Entity vehicle;
    private boolean removed;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean silent;
    private boolean glowing;
    private boolean customNameVisible;
    private Component customName;

    public Entity(Location location) {
        this.location = location == null ? null : location.clone();
    }

    public EntityType getType() {
        return EntityType.fromEntityClass(getClass());
    }

    public UUID getUniqueId() { return uniqueId; }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    /**
     * Passengers are moved along with the entity here, while the server's plain teleport returns
     * false for an entity that carries passengers.
     */
    public boolean teleport(Location target) {
        if (target == null || removed) return false;
        this.location = target.clone();
        for (Entity passenger : passengers) passenger.location = target.clone();
        return true;
    }

    public float getYaw() { return location == null ? 0 : location.getYaw(); }

    public float getPitch() { return location == null ? 0 : location.getPitch(); }

    /**
     * Yaw and pitch are stored as given here, whereas the server normalizes them first.
     */
    public void setRotation(float yaw, float pitch) {
        if (location == null) return;
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public String getName() {
        if (customName != null) return standin.items.Texts.plain(customName);
        return getType().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
    }

    /** Takes the entity out of its world; it is no longer valid afterwards. */
    public void remove() {
        if (removed) return;
        removed = true;
        eject();
        leaveVehicle();
        World world = getWorld();
        if (world != null) world.removeEntity(this);
    }

    /**
     * Only remove() makes an entity invalid in this stub; the server also reports dead or unloaded
     * entities as invalid.
     */
    public boolean isValid() { return !removed; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public List<Entity> getPassengers() { return Collections.unmodifiableList(new ArrayList<>(passengers)); }

    /**
     * No mount event is fired here, whereas the server fires one that listeners may cancel.
     */
    public boolean addPassenger(Entity passenger) {
        if (passenger == null || passenger == this || passengers.contains(passenger)) return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }

    /** Replaces every passenger with the one given. */
    public boolean setPassenger(Entity passenger) {
        eject();
        return addPassenger(passenger);
    }

    public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity p : new ArrayList<>(passengers)) removePassenger(p);
        return true;
    }

    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    public void setGravity(boolean gravity) { this.gravity = gravity; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + uniqueId + " at " + location + "}";
    }
}
