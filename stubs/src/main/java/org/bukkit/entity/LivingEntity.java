// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.items.StandInEntityEquipment;

/** An entity with health, equipment and potion effects. */
public class LivingEntity extends Entity implements ProjectileSource {

    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new java.util.EnumMap<>(Attribute.class);
    private final EntityEquipment equipment = new StandInEntityEquipment(this);
    private boolean ai = true;
    private boolean collidable = true;
    private Player killer;
    private EntityDamageEvent lastDamageCause;
    private ItemStack activeItem;

    public LivingEntity(Location location) {
        super(location);
    }

    public EntityEquipment getEquipment() { return equipment; }

    /** The entity's instance of the attribute (made with the default value on first use). */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public Player getKiller() { return killer; }

    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    public void setLastDamageCause(EntityDamageEvent event) { this.lastDamageCause = event; }

    public void setAI(boolean ai) { this.ai = ai; }

    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    public double getEyeHeight() { return 1.62; }

    public Location getEyeLocation() {
        Location loc = getLocation();
        return loc == null ? null : loc.add(0, getEyeHeight(), 0);
    }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    /** The item the entity is using right now (eating, drawing a bow...); an empty stack when none. */
    public ItemStack getActiveItem() {
        return activeItem == null ? ItemStack.empty() : activeItem.clone();
    }

    /**
     * The first non-air block along the line of sight, up to the distance, with the face the line
     * entered it through; null when there is none.
     */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        World world = getWorld();
        if (eye == null || world == null) return null;
        Vector dir = eye.getDirection().normalize();
        int px = eye.getBlockX(), py = eye.getBlockY(), pz = eye.getBlockZ();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            double x = eye.getX() + dir.getX() * d, y = eye.getY() + dir.getY() * d, z = eye.getZ() + dir.getZ() * d;
            int bx = Location.locToBlock(x), by = Location.locToBlock(y), bz = Location.locToBlock(z);
            Block block = world.getBlockAt(bx, by, bz);
            if (!block.getType().isAir()) {
                BlockFace face = BlockFace.UP;
                for (BlockFace f : BlockFace.values()) {
                    if (f.isCartesian() && f.getModX() == Integer.signum(px - bx) && f.getModY() == Integer.signum(py - by)
                            && f.getModZ() == Integer.signum(pz - bz)) {
                        face = f;
                        break;
                    }
                }
                return new RayTraceResult(new Vector(x, y, z), block, face);
            }
            px = bx;
            py = by;
            pz = bz;
        }
        return null;
    }
}
