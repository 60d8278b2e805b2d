// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's inventory: hotbar 0-8, storage 9-35, boots 36, leggings 37, chestplate 38, helmet 39, off hand 40. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    public static final int BOOTS = 36;
    public static final int LEGGINGS = 37;
    public static final int CHESTPLATE = 38;
    public static final int HELMET = 39;
    public static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Inventory");
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() { return owner; }

    /** {@link #addItem} fills the hotbar and storage only (slots 0-35). */
    @Override
    protected int firstStorageEmpty() {
        for (int i = 0; i < 36; i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[36];
        for (int i = 0; i < 36; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        // Entries past the fourth are ignored here, whereas the server rejects an armor array
        // longer than four with IllegalArgumentException.
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, items != null && i < items.length ? items[i] : null);
    }

    @Override
    public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the index is stored; the server also sends the new held slot to the player's
        // client.
        this.heldSlot = slot;
    }

    private static int slotOf(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD -> HELMET;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    /** The item in an equipment slot; an air stack when the slot is empty. */
    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slotOf(slot, heldSlot));
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot, heldSlot), item); }

    @Override
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    @Override
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    @Override
    public ItemStack getHelmet() { return getItem(HELMET); }

    @Override
    public void setHelmet(ItemStack item) { setItem(HELMET, item); }

    @Override
    public ItemStack getChestplate() { return getItem(CHESTPLATE); }

    @Override
    public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }

    @Override
    public ItemStack getLeggings() { return getItem(LEGGINGS); }

    @Override
    public ItemStack getBoots() { return getItem(BOOTS); }
}
