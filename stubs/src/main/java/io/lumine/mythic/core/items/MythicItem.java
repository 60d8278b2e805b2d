// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.items;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.adapters.items.components.AbstractItemComponent;
import io.lumine.mythic.api.adapters.items.components.AbstractItemEquippableComponent;
import io.lumine.mythic.api.adapters.items.components.AbstractItemTrimComponent;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.events.MythicMobItemGenerateEvent;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.core.constants.ItemKeys;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One item of the host's item files: a top-level key with {@code Id}/{@code Material},
 * {@code Display}, {@code Lore}, {@code Model}/{@code CustomModelData}, {@code ItemModel},
 * {@code Amount}, {@code Unbreakable}, {@code Hide}/{@code HideFlags}, {@code MaxDurability},
 * {@code Group}, {@code Version}, {@code LoreTemplate}, {@code Equippable.Model}, {@code Trim},
 * {@code Options.PreventRepairingWith}/{@code PreventCraftingWith}/{@code PreventSmithingWith}.
 * Each generated stack is tagged with {@link ItemKeys#TYPE} and passes through
 * {@link MythicMobItemGenerateEvent}.
 */
public class MythicItem {
    private final Pack pack;
    private final File file;
    private final String internalName;
    private final MythicConfig config;

    private Material material;
    private String displayName;
    private List<String> lore;
    private List<PlaceholderString> loreRaw;
    private int customModelData;
    private NamespacedKey itemModel;
    private int amount;
    private boolean unbreakable;
    private boolean hideFlags;
    private final List<String> hideOptions = new ArrayList<>();
    private Integer maxDurability;
    private String group;
    private int itemVersion;
    private String loreTemplate;
    private boolean preserveStatRatioOnUpdate;
    private boolean appendType;
    private String mythicTypeOverride;
    private Chroma color;
    private PlaceholderString armorTrim;
    private final List<AbstractItemComponent> components = new ArrayList<>();
    private AbstractItemEquippableComponent equippableData;
    private AbstractItemTrimComponent trimComponent;
    private ItemStack cachedBaseItem;

    public MythicItem(Pack pack, File file, String internalName, MythicConfig config) {
        this.pack = pack;
        this.file = file;
        this.internalName = internalName;
        this.config = config;
        String id = config.getString(new String[]{"Id", "Material", "Type"}, "STONE");
        this.material = Material.matchMaterial(id.trim());
        if (this.material == null) {
            MythicLogger.errorItemConfig(this, config, "Unknown material " + id);
            this.material = Material.STONE;
        }
        String display = config.getString(new String[]{"Display", "Name"}, null);
        this.displayName = display == null ? null : org.bukkit.ChatColor.translateAlternateColorCodes('&', display);
        this.lore = config.getStringList("Lore");
        this.loreRaw = new ArrayList<>();
        for (String l : lore) loreRaw.add(PlaceholderString.of(l));
        this.customModelData = config.getInt("Model", config.getInt("CustomModelData", 0));
        String model = config.getString("ItemModel", null);
        this.itemModel = model == null ? null : NamespacedKey.fromString(model.toLowerCase());
        this.amount = config.getInt("Amount", 1);
        this.unbreakable = config.getBoolean("Unbreakable", config.getBoolean("Options.Unbreakable", false));
        this.hideFlags = config.getBoolean("HideFlags", config.getBoolean("Options.HideFlags", false));
        this.hideOptions.addAll(config.getStringList("Hide"));
        this.maxDurability = config.isSet("MaxDurability") ? Integer.valueOf(config.getInt("MaxDurability", 0)) : null;
        this.group = config.getString("Group", null);
        this.itemVersion = config.getInt("Version", 0);
        this.loreTemplate = config.getString(new String[]{"Lore.Template", "LoreTemplate"}, null);
        this.preserveStatRatioOnUpdate = config.getBoolean("PreserveStatRatioOnUpdate", true);
        String colorText = config.getString("Color", null);
        if (colorText != null) this.color = Chroma.of(colorText);
        if (config.isSet("Equippable.Model")) {
            equippableData = new AbstractItemEquippableComponent(this);
            equippableData.setModel(NamespacedKey.fromString(config.getString("Equippable.Model").toLowerCase()));
            components.add(equippableData);
        }
        if (config.isSet("Trim.Material") && config.isSet("Trim.Pattern")) {
            trimComponent = new AbstractItemTrimComponent(this, config.getString("Trim.Material"), config.getString("Trim.Pattern"));
            components.add(trimComponent);
        }
    }

    public String getInternalName() {
        return internalName;
    }

    public MythicConfig getConfig() {
        return config;
    }

    public File getFile() {
        return file;
    }

    public Pack getPack() {
        return pack;
    }

    public Material getMaterial() {
        return material;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getLore() {
        return lore;
    }

    public List<PlaceholderString> getLoreRaw() {
        return loreRaw;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public NamespacedKey getItemModel() {
        return itemModel;
    }

    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public boolean isHideFlags() {
        return hideFlags;
    }

    public List<String> getHideOptions() {
        return hideOptions;
    }

    /** The configured MaxDurability; 0 when the item sets none (the plug-in reads it with get()). */
    public Optional<Integer> getMaxDurability() {
        return Optional.of(maxDurability == null ? 0 : maxDurability);
    }

    public String getGroup() {
        return group;
    }

    public ItemVersion getItemVersion() {
        return new ItemVersion(itemVersion);
    }

    /** The version number an item config declares. */
    public record ItemVersion(int numeralVersion) {
        public int getNumeralVersion() {
            return numeralVersion;
        }
    }

    public Optional<String> getLoreTemplate() {
        return Optional.ofNullable(loreTemplate);
    }

    public boolean isPreserveStatRatioOnUpdate() {
        return preserveStatRatioOnUpdate;
    }

    public void setAppendType(boolean appendType) {
        this.appendType = appendType;
    }

    /** The value written under the type key instead of the internal name. */
    public void setMythicTypeOverride(String override) {
        this.mythicTypeOverride = override;
    }

    public String getMythicType() {
        return mythicTypeOverride != null ? mythicTypeOverride : internalName;
    }

    public void setArmorTrim(PlaceholderString armorTrim) {
        this.armorTrim = armorTrim;
    }

    public List<AbstractItemComponent> getComponents() {
        return components;
    }

    public AbstractItemEquippableComponent getEquippableData() {
        return equippableData;
    }

    public void setEquippableData(AbstractItemEquippableComponent equippableData) {
        this.equippableData = equippableData;
    }

    public AbstractItemTrimComponent getTrimComponent() {
        return trimComponent;
    }

    public void setTrimComponent(AbstractItemTrimComponent trimComponent) {
        this.trimComponent = trimComponent;
    }

    /** Rebuilds the base stack (type, model data, item model) after the definition changed. */
    public void buildItemCache() {
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            if (customModelData != 0) meta.setCustomModelData(customModelData);
            if (itemModel != null) meta.setItemModel(itemModel);
            stack.setItemMeta(meta);
        }
        this.cachedBaseItem = stack;
    }

    public ItemStack getCachedBaseItem() {
        if (cachedBaseItem == null) buildItemCache();
        return cachedBaseItem.clone();
    }

    public AbstractItemStack generateItemStack(int amount) {
        return generateItemStack(new DropMetadataImpl(null, null), amount);
    }

    /** Builds a stack of this item, tags it, applies the components and fires the generate event. */
    public AbstractItemStack generateItemStack(PlaceholderMeta meta, int amount) {
        ItemStack stack = getCachedBaseItem();
        stack.setAmount(Math.max(1, amount));
        ItemMeta im = stack.getItemMeta();
        if (im != null) {
            if (displayName != null) im.setDisplayName(PlaceholderString.of(displayName).get(meta, stack).replace('&', '\u00a7'));
            if (!loreRaw.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (PlaceholderString l : loreRaw) {
                    for (String line : l.get(meta, stack).split("\n")) lines.add(line.replace('&', '\u00a7'));
                }
                im.setLore(lines);
            }
            if (unbreakable) im.setUnbreakable(true);
            if (maxDurability != null && maxDurability > 0 && im instanceof Damageable d) d.setMaxDamage(maxDurability);
            if (color != null) {
                if (im instanceof LeatherArmorMeta leather) leather.setColor(color.toBukkit());
                else if (im instanceof PotionMeta potion) potion.setColor(color.toBukkit());
            }
            if (hideFlags) im.addItemFlags(ItemFlag.values());
            for (String h : hideOptions) {
                try {
                    im.addItemFlags(ItemFlag.valueOf(h.trim().toUpperCase()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            im.getPersistentDataContainer().set(ItemKeys.TYPE, PersistentDataType.STRING, getMythicType());
            if (itemVersion != 0) im.getPersistentDataContainer().set(ItemKeys.VERSION, PersistentDataType.INTEGER, itemVersion);
            if (config.getBoolean("Options.PreventRepairingWith", false)) im.getPersistentDataContainer().set(ItemKeys.PREVENT_REPAIRING_WITH, PersistentDataType.BYTE, (byte) 1);
            if (config.getBoolean("Options.PreventCraftingWith", false)) im.getPersistentDataContainer().set(ItemKeys.PREVENT_CRAFTING_WITH, PersistentDataType.BYTE, (byte) 1);
            if (config.getBoolean("Options.PreventSmithingWith", false)) im.getPersistentDataContainer().set(ItemKeys.PREVENT_SMITHING_WITH, PersistentDataType.BYTE, (byte) 1);
            // Only the keys read in the constructor reach the stack. Keys such as Enchantments,
            // Attributes or PotionEffects are ignored in this stub, while the host applies them to
            // the items it generates.
            stack.setItemMeta(im);
        }
        AbstractItemStack adapted = BukkitAdapter.adapt(stack);
        for (AbstractItemComponent c : components) c.apply(this, meta, adapted);
        stack = BukkitAdapter.adapt(adapted);
        MythicMobItemGenerateEvent event = new MythicMobItemGenerateEvent(this, stack, meta);
        Bukkit.getPluginManager().callEvent(event);
        return BukkitAdapter.adapt(event.getItemStack());
    }

    @Override
    public String toString() {
        return "MythicItem[" + internalName + "]";
    }
}
