// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.components.EquippableComponent;

/** The stand-in equippable component: plain fields, copied by the meta. */
public class StandInEquippableComponent implements EquippableComponent {

    private EquipmentSlot slot = EquipmentSlot.HEAD;
    private NamespacedKey model;
    private NamespacedKey cameraOverlay;
    private boolean dispensable = true;
    private boolean swappable = true;
    private boolean damageOnHurt = true;

    public StandInEquippableComponent() {
    }

    /**
     * Copies only the six fields this stub keeps, so anything else another component carries, such
     * as the server component's equip sound or allowed entities, is not carried over.
     */
    public StandInEquippableComponent(EquippableComponent other) {
        this.slot = other.getSlot();
        this.model = other.getModel();
        this.cameraOverlay = other.getCameraOverlay();
        this.dispensable = other.isDispensable();
        this.swappable = other.isSwappable();
        this.damageOnHurt = other.isDamageOnHurt();
    }

    public EquipmentSlot getSlot() { return slot; }
    public void setSlot(EquipmentSlot slot) { this.slot = slot; }

    public NamespacedKey getModel() { return model; }
    public void setModel(NamespacedKey model) { this.model = model; }

    public NamespacedKey getCameraOverlay() { return cameraOverlay; }
    public void setCameraOverlay(NamespacedKey overlay) { this.cameraOverlay = overlay; }

    public boolean isDispensable() { return dispensable; }
    public void setDispensable(boolean dispensable) { this.dispensable = dispensable; }

    public boolean isSwappable() { return swappable; }
    public void setSwappable(boolean swappable) { this.swappable = swappable; }

    public boolean isDamageOnHurt() { return damageOnHurt; }
    public void setDamageOnHurt(boolean damage) { this.damageOnHurt = damage; }

    @Override
    public boolean equals(Object o) {
        return o instanceof EquippableComponent e && e.getSlot() == slot && Objects.equals(e.getModel(), model)
                && Objects.equals(e.getCameraOverlay(), cameraOverlay) && e.isDispensable() == dispensable
                && e.isSwappable() == swappable && e.isDamageOnHurt() == damageOnHurt;
    }

    @Override
    public int hashCode() { return Objects.hash(slot, model, cameraOverlay, dispensable, swappable, damageOnHurt); }

    @Override
    public String toString() { return "Equippable{slot=" + slot + ", model=" + model + "}"; }
}
