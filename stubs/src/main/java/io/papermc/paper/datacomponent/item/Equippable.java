// Stand-in for io.papermc.paper.datacomponent.item.Equippable (Bukkit/Paper server), written from the plug-in's calls.
package io.papermc.paper.datacomponent.item;

import net.kyori.adventure.key.Key;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;

import java.util.Objects;
import java.util.Set;

/** The equippable item component (immutable); change it through a builder. */
public final class Equippable {
    /**
     * Here Equippable is a final class that the builder constructs directly, with equals and
     * hashCode over all eight fields. Paper's Equippable is an interface, and its builder
     * instances come from the server.
     */
    private final EquipmentSlot slot;
    private final Key equipSound;
    private final Key assetId;
    private final Key cameraOverlay;
    private final Set<EntityType> allowedEntities;
    private final boolean dispensable;
    private final boolean swappable;
    private final boolean damageOnHurt;

    private Equippable(Builder b) {
        this.slot = b.slot;
        this.equipSound = b.equipSound;
        this.assetId = b.assetId;
        this.cameraOverlay = b.cameraOverlay;
        this.allowedEntities = b.allowedEntities == null ? null : Set.copyOf(b.allowedEntities);
        this.dispensable = b.dispensable;
        this.swappable = b.swappable;
        this.damageOnHurt = b.damageOnHurt;
    }

    public static Builder equippable(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public EquipmentSlot slot() { return slot; }
    public Key equipSound() { return equipSound; }
    public Key assetId() { return assetId; }
    public Key cameraOverlay() { return cameraOverlay; }
    public Set<EntityType> allowedEntities() { return allowedEntities; }
    public boolean dispensable() { return dispensable; }
    public boolean swappable() { return swappable; }
    public boolean damageOnHurt() { return damageOnHurt; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Equippable e && e.slot == slot && Objects.equals(e.equipSound, equipSound)
                && Objects.equals(e.assetId, assetId) && Objects.equals(e.cameraOverlay, cameraOverlay)
                && Objects.equals(e.allowedEntities, allowedEntities) && e.dispensable == dispensable
                && e.swappable == swappable && e.damageOnHurt == damageOnHurt;
    }

    @Override
    public int hashCode() {
        return Objects.hash(slot, equipSound, assetId, cameraOverlay, allowedEntities, dispensable, swappable, damageOnHurt);
    }

    @Override
    public String toString() {
        return "Equippable[slot=" + slot + ", model=" + assetId + ", cameraOverlay=" + cameraOverlay + "]";
    }

    public static final class Builder {
        private final EquipmentSlot slot;
        private Key equipSound = Key.key("minecraft", "item.armor.equip_generic");
        private Key assetId;
        private Key cameraOverlay;
        private Set<EntityType> allowedEntities;
        private boolean dispensable = true;
        private boolean swappable = true;
        private boolean damageOnHurt = true;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder equipSound(Key sound) { this.equipSound = sound; return this; }
        /** The equipment model (same as assetId). */
        public Builder model(Key model) { this.assetId = model; return this; }
        public Builder cameraOverlay(Key overlay) { this.cameraOverlay = overlay; return this; }
        public Builder allowedEntities(Set<EntityType> entities) { this.allowedEntities = entities; return this; }
        public Builder dispensable(boolean dispensable) { this.dispensable = dispensable; return this; }
        public Builder swappable(boolean swappable) { this.swappable = swappable; return this; }
        public Builder damageOnHurt(boolean damageOnHurt) { this.damageOnHurt = damageOnHurt; return this; }

        public Equippable build() {
            return new Equippable(this);
        }
    }
}
