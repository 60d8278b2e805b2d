// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

/** How an item is worn: slot, model, overlay and flags. */
public interface EquippableComponent {

    EquipmentSlot getSlot();

    void setSlot(EquipmentSlot slot);

    NamespacedKey getModel();

    void setModel(NamespacedKey model);

    NamespacedKey getCameraOverlay();

    void setCameraOverlay(NamespacedKey overlay);

    boolean isDispensable();

    void setDispensable(boolean dispensable);

    boolean isSwappable();

    void setSwappable(boolean swappable);

    boolean isDamageOnHurt();

    void setDamageOnHurt(boolean damage);
}
