// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import io.papermc.paper.datacomponent.item.Equippable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * The one item meta of the stand-in: it is every kind of meta at once, so any cast the plug-in
 * makes works. Text set as a String is kept as given; text set as a component is kept as the
 * component. Paper data components set on a stack live here too (keyed by their type object), so
 * they copy with the meta. Items whose block keeps data get {@link StandInBlockStateMeta}.
 */
public class StandInItemMeta implements Damageable, Repairable, LeatherArmorMeta, PotionMeta, ArmorMeta {

    /** The color leather armor shows when it has not been dyed. */
    public static final int DEFAULT_LEATHER_RGB = 0xA06540;

    protected Material material;
    private Object displayName;   // String or Component
    private Object itemName;      // String or Component
    private List<Object> lore;    // Strings or Components
    private Integer customModelData;
    private NamespacedKey itemModel;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private boolean hideTooltip;
    private Integer maxStackSize;
    private Boolean glintOverride;
    private EquippableComponent equippable;
    private int damage;
    private Integer maxDamage;
    private Integer repairCost;
    private Color color;
    private PotionType basePotionType;
    private List<PotionEffect> customEffects = new ArrayList<>();
    private ArmorTrim trim;
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    private Map<Object, Object> components = new LinkedHashMap<>();

    public StandInItemMeta(Material material) {
        this.material = material;
    }

    /** The meta to use for a material: a block-state meta for blocks that keep data, else this class. */
    public static StandInItemMeta forMaterial(Material material) {
        return StandInBlockStateMeta.keepsBlockState(material) ? new StandInBlockStateMeta(material) : new StandInItemMeta(material);
    }

    /** True when nothing has been set. */
    public boolean isEmpty() {
        return displayName == null && itemName == null && lore == null && customModelData == null && itemModel == null
                && enchants.isEmpty() && flags.isEmpty() && !unbreakable && !hideTooltip && maxStackSize == null
                && glintOverride == null && equippable == null && damage == 0 && maxDamage == null && repairCost == null
                && color == null && basePotionType == null && customEffects.isEmpty() && trim == null && data.isEmpty()
                && components.isEmpty();
    }

    // ----- names and lore -----

    private static String asString(Object text) {
        return text instanceof Component c ? Texts.legacy(c) : (String) text;
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : asString(displayName); }
    public void setDisplayName(String name) { this.displayName = name; }
    public void displayName(Component name) { this.displayName = name; }

    public boolean hasItemName() { return itemName != null; }
    public String getItemName() { return itemName == null ? "" : asString(itemName); }
    public void setItemName(String name) { this.itemName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() {
        if (lore == null) return null;
        List<String> out = new ArrayList<>();
        for (Object line : lore) out.add(asString(line));
        return out;
    }

    public void setLore(List<String> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }

    public void lore(List<? extends Component> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }

    // ----- model -----

    public boolean hasCustomModelData() { return customModelData != null; }

    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("The item has no custom model data");
        return customModelData;
    }

    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public boolean hasItemModel() { return itemModel != null; }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { this.itemModel = model; }

    // ----- enchantments and flags -----

    public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < e.getStartLevel() || level > e.getMaxLevel())) return false;
        Integer old = enchants.put(e, level);
        return old == null || old != level;
    }

    public void addItemFlags(ItemFlag... add) { Collections.addAll(flags, add); }
    public Set<ItemFlag> getItemFlags() { return Collections.unmodifiableSet(EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags)); }
    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    // ----- other flags -----

    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    public boolean hasMaxStackSize() { return maxStackSize != null; }
    /**
     * Without a set value this falls back to the material's own stack size, where the server's
     * meta throws an IllegalStateException and expects hasMaxStackSize to be checked first.
     */
    public int getMaxStackSize() { return maxStackSize != null ? maxStackSize : material.getMaxStackSize(); }

    public void setEnchantmentGlintOverride(Boolean glint) { this.glintOverride = glint; }

    public boolean hasEquippable() { return equippable != null; }

    public EquippableComponent getEquippable() {
        return equippable == null ? new StandInEquippableComponent() : new StandInEquippableComponent(equippable);
    }

    public void setEquippable(EquippableComponent e) {
        this.equippable = e == null ? null : new StandInEquippableComponent(e);
        components.keySet().removeIf(type -> componentName(type).equals("equippable"));
    }

    // ----- damage and repair -----

    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = Math.max(0, damage); }

    public boolean hasMaxDamage() { return maxDamage != null; }
    /**
     * Without a set value this falls back to the material's durability, where the server's meta
     * throws an IllegalStateException and expects hasMaxDamage to be checked first.
     */
    public int getMaxDamage() { return maxDamage != null ? maxDamage : material.getMaxDurability(); }
    public void setMaxDamage(Integer maxDamage) { this.maxDamage = maxDamage; }

    public boolean hasRepairCost() { return repairCost != null; }
    public int getRepairCost() { return repairCost == null ? 0 : repairCost; }
    public void setRepairCost(int cost) { this.repairCost = cost; }

    // ----- color (leather dye and potion color share it) -----

    public boolean hasColor() { return color != null; }

    /** The color set; undyed leather gives the default leather color; otherwise null. */
    public Color getColor() {
        if (color != null) return color;
        return material.name().startsWith("LEATHER_") ? Color.fromRGB(DEFAULT_LEATHER_RGB) : null;
    }

    public void setColor(Color color) { this.color = color; }

    // ----- potions -----

    public boolean hasBasePotionType() { return basePotionType != null; }
    public PotionType getBasePotionType() { return basePotionType; }
    public void setBasePotionType(PotionType type) { this.basePotionType = type; }

    // ----- armor trim -----

    public boolean hasTrim() { return trim != null; }
    public ArmorTrim getTrim() { return trim; }
    public void setTrim(ArmorTrim trim) { this.trim = trim; }

    // ----- persistent data -----

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    // ----- data components (set through the stack) -----

    private static String componentName(Object type) {
        if (type instanceof org.bukkit.Keyed keyed) return keyed.getKey().getKey();
        return String.valueOf(type).toLowerCase(Locale.ROOT);
    }

    /**
     * The value of a data component. The components that mirror meta fields (item model, damage,
     * max damage, custom model data, equippable when given as this meta's component) read those
     * fields; the rest are kept as set.
     */
    public Object getComponent(Object type) {
        return switch (componentName(type)) {
            case "item_model" -> itemModel;
            case "damage" -> damage > 0 || components.containsKey(type) ? damage : null;
            case "max_damage" -> maxDamage;
            case "unbreakable" -> unbreakable ? Boolean.TRUE : null;
            case "max_stack_size" -> maxStackSize;
            case "custom_model_data" -> customModelData;
            case "equippable" -> components.containsKey(type) ? components.get(type) : equippableComponent();
            default -> components.get(type);
        };
    }

    public void setComponent(Object type, Object value) {
        switch (componentName(type)) {
            case "item_model" -> itemModel = toKey(value);
            case "damage" -> {
                damage = value == null ? 0 : (Integer) value;
                if (value == null) components.remove(type); else components.put(type, value);
            }
            case "max_damage" -> maxDamage = (Integer) value;
            case "unbreakable" -> unbreakable = value != null;
            case "max_stack_size" -> maxStackSize = (Integer) value;
            case "custom_model_data" -> customModelData = (Integer) value;
            case "equippable" -> {
                Equippable e = (Equippable) value;
                setEquippable(e == null ? null : fromComponent(e));
                if (e != null) components.put(type, e);
            }
            default -> {
                if (value == null) components.remove(type); else components.put(type, value);
            }
        }
    }

    // the meta's equippable and the stack's equippable data component are one and the same
    private Equippable equippableComponent() {
        if (equippable == null) return null;
        Equippable.Builder b = Equippable.equippable(equippable.getSlot()).dispensable(equippable.isDispensable())
                .swappable(equippable.isSwappable()).damageOnHurt(equippable.isDamageOnHurt());
        if (equippable.getModel() != null) b.model(equippable.getModel());
        if (equippable.getCameraOverlay() != null) b.cameraOverlay(equippable.getCameraOverlay());
        return b.build();
    }

    private static EquippableComponent fromComponent(Equippable e) {
        StandInEquippableComponent c = new StandInEquippableComponent();
        c.setSlot(e.slot());
        c.setModel(toKey(e.assetId()));
        c.setCameraOverlay(toKey(e.cameraOverlay()));
        c.setDispensable(e.dispensable());
        c.setSwappable(e.swappable());
        c.setDamageOnHurt(e.damageOnHurt());
        return c;
    }

    private static NamespacedKey toKey(Object value) {
        if (value == null || value instanceof NamespacedKey) return (NamespacedKey) value;
        if (value instanceof net.kyori.adventure.key.Key k) return new NamespacedKey(k.namespace(), k.value());
        return NamespacedKey.fromString(String.valueOf(value));
    }

    // ----- copy and compare -----

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.equippable = equippable == null ? null : new StandInEquippableComponent(equippable);
            copy.data = new StandInPersistentDataContainer(data);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.customEffects = new ArrayList<>(customEffects);
            copy.components = new LinkedHashMap<>(components);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> loreText() { return getLore(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StandInItemMeta m) || m.getClass() != getClass()) return false;
        return Objects.equals(displayName == null ? null : getDisplayName(), m.displayName == null ? null : m.getDisplayName())
                && Objects.equals(itemName == null ? null : getItemName(), m.itemName == null ? null : m.getItemName())
                && Objects.equals(loreText(), m.loreText()) && Objects.equals(customModelData, m.customModelData)
                && Objects.equals(itemModel, m.itemModel) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && unbreakable == m.unbreakable && hideTooltip == m.hideTooltip && Objects.equals(maxStackSize, m.maxStackSize)
                && Objects.equals(glintOverride, m.glintOverride) && Objects.equals(equippable, m.equippable)
                && damage == m.damage && Objects.equals(maxDamage, m.maxDamage) && Objects.equals(repairCost, m.repairCost)
                && Objects.equals(color, m.color) && Objects.equals(basePotionType, m.basePotionType)
                && customEffects.equals(m.customEffects) && Objects.equals(trim, m.trim) && data.equals(m.data)
                && components.equals(m.components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName == null ? null : getDisplayName(), loreText(), customModelData, itemModel, enchants,
                flags, unbreakable, damage, color, basePotionType, trim, data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Meta{");
        if (displayName != null) sb.append("name=").append(getDisplayName()).append(' ');
        if (lore != null) sb.append("lore=").append(getLore()).append(' ');
        if (customModelData != null) sb.append("cmd=").append(customModelData).append(' ');
        if (itemModel != null) sb.append("model=").append(itemModel).append(' ');
        if (!enchants.isEmpty()) sb.append("enchants=").append(enchants).append(' ');
        if (damage > 0) sb.append("damage=").append(damage).append(' ');
        if (!data.isEmpty()) sb.append("pdc=").append(data).append(' ');
        if (!components.isEmpty()) sb.append("components=").append(components).append(' ');
        return sb.toString().trim() + "}";
    }
}
