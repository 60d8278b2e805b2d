// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import standin.items.ItemSerializer;
import standin.items.StandInItemMeta;
import standin.items.StandInPersistentDataContainer;

/**
 * A stack of items: a material, an amount and (once set) an item meta. The meta is copied on the
 * way in ({@link #setItemMeta}) and out ({@link #getItemMeta}).
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type == null ? Material.AIR : type;
        this.amount = amount;
    }

    public ItemStack(ItemStack other) {
        this.type = other.type;
        this.amount = other.amount;
        this.meta = other.meta == null ? null : other.meta.clone();
    }

    /** An empty stack (air, amount 0). */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() { return type; }

    /** Changes the material; the meta stays. */
    public void setType(Material type) { this.type = type == null ? Material.AIR : type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() {
        if (meta != null && meta.hasMaxStackSize()) return meta.getMaxStackSize();
        return type.getMaxStackSize();
    }

    /** True for air or an amount below one. */
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of this stack's meta (a fresh one for the material when none was set); null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return type.isAir() ? null : StandInItemMeta.forMaterial(type);
    }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof StandInItemMeta sm)) throw new IllegalArgumentException("Unknown item meta " + itemMeta);
        meta = sm.clone();
        return true;
    }

    /** Runs the consumer on this stack's meta and stores the result. */
    public boolean editMeta(java.util.function.Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        consumer.accept(m);
        return setItemMeta(m);
    }

    /** A read-only copy of the meta's persistent data. */
    public PersistentDataContainer getPersistentDataContainer() {
        return meta == null ? new StandInPersistentDataContainer()
                : new StandInPersistentDataContainer(meta.getPersistentDataContainer());
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new java.util.LinkedHashMap<>() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    // ----- data components (Paper): kept in the meta, so they copy with it -----

    /** The value of a data component; null when the stack does not have it. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        return meta == null ? null : (T) meta.getComponent(type);
    }

    public <T> T getDataOrDefault(DataComponentType.Valued<? extends T> type, T fallback) {
        T value = meta == null ? null : getData(type);
        return value != null ? value : fallback;
    }

    public boolean hasData(DataComponentType type) { return meta != null && meta.getComponent(type) != null; }

    public <T> void setData(DataComponentType.Valued<T> type, T value) { ensureMeta().setComponent(type, value); }

    /** Removes the component (the stack falls back to its material's default). */
    public void resetData(DataComponentType type) {
        if (meta != null) meta.setComponent(type, null);
    }

    // ----- Paper text shortcuts -----

    public void lore(java.util.List<? extends Component> lore) {
        ensureMeta().lore(lore);
    }

    // ----- serialization -----

    public byte[] serializeAsBytes() { return ItemSerializer.toBytes(this); }

    public static ItemStack deserializeBytes(byte[] bytes) { return ItemSerializer.fromBytes(bytes); }

    private StandInItemMeta ensureMeta() {
        if (meta == null) meta = StandInItemMeta.forMaterial(type);
        return meta;
    }

    /** Same material and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        if (type != other.type) return false;
        boolean mine = hasItemMeta();
        boolean theirs = other.hasItemMeta();
        if (!mine && !theirs) return true;
        if (mine != theirs) return false;
        return meta.equals(other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * type.hashCode() + amount) + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
