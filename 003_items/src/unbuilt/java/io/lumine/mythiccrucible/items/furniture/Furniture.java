package io.lumine.mythiccrucible.items.furniture;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.serialize.InventorySerialization;
import io.lumine.mythiccrucible.MythicCrucible;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * Wraps an item frame as a skill caster. All persistent state, including the saved inventory,
 * lives in the frame entity's data container, so it is kept with the entity rather than in this
 * object.
 */
@Getter
@ToString
public class Furniture implements SkillCaster {
    private final FurnitureItemContext furnitureData;
    private final AbstractEntity entity;


    public Furniture(FurnitureItemContext furnitureData, ItemFrame itemFrame) {
        this.furnitureData = furnitureData;
        this.entity = BukkitAdapter.adapt(itemFrame);
    }

    public ItemFrame getItemFrame() {
        return (ItemFrame)BukkitAdapter.adapt(entity);
    }

    @Override
    public AbstractEntity getEntity() {
        return this.entity;
    }

    public boolean hasInventory() {
        return this.entity.getDataContainer().has(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
    }

    /**
     * Gets the furniture inventory. Returns an existing open inventory if present,
     * otherwise loads it from storage, or creates a new one of the fallback size.
     *
     * @param title The inventory title
     * @param fallbackSize The inventory size to use when creating a new inventory
     * @return The inventory, or null if none is stored and the fallback size is invalid
     */
    public Inventory getInventory(String title, int fallbackSize) {
        // An inventory that is already open is returned first, so every viewer shares one instance
        // and edits not yet saved aren't replaced by the stored copy.
        Optional<Inventory> maybeFurnitureInventory =
                MythicCrucible.inst().getItemManager().getFurnitureManager().getOpenFurnitureInventory(this);

        if (maybeFurnitureInventory.isPresent()) {
            return maybeFurnitureInventory.get();
        }

        if (hasInventory()) {
            String inventoryData = this.entity.getDataContainer().get(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
            // The size comes from the stored data here, so fallbackSize is ignored once an
            // inventory has been saved.
            return InventorySerialization.decodeInventory(inventoryData, title);
        }

        // Only multiples of 9 from 9 to 54 (one to six rows) are accepted. For example, 27 gives
        // three rows, while 30 or 0 gives null.
        if (fallbackSize % 9 == 0 && fallbackSize <= 54 && fallbackSize >= 9) {
            return Bukkit.createInventory(null, fallbackSize, title);
        } else {
            return null;
        }
    }

    /**
     * This overwrites any earlier stored string, and afterwards hasInventory() returns true.
     */
    public void saveInventory(Inventory inventory) {
        String savedInventory = InventorySerialization.encodeInventoryToString(inventory);
        this.entity.getDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, savedInventory);
    }

    @Override
    public int hashCode() {
        return this.entity.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows the wrapped item frame, so two wrappers built for the same frame
        // compare equal.
        if (o instanceof Furniture) {
            Furniture furniture = (Furniture)o;
            return furniture.getItemFrame().equals(this.getItemFrame());
        }
        return false;
    }

    /**
     * Whether a damage skill is currently being used on this furniture.
     */
    @Setter
    private boolean usingDamageSkill;
}
