// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.items;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.config.MythicConfigImpl;
import io.lumine.mythic.core.constants.ConfigFileType;
import io.lumine.mythic.core.constants.ItemKeys;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.packs.PackExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The host's item registry: every top-level key of {@code <data>/items/**.yml} and
 * {@code <data>/packs/<pack>/items/**.yml} is an item.
 */
public class ItemExecutor {
    private final Map<String, MythicItem> items = new LinkedHashMap<>();

    public ItemExecutor() {
    }

    /** (Re)reads the item files. The packs are read through the host's pack manager. */
    public void load() {
        items.clear();
        PackExecutor packs = MythicBukkit.inst().getPackManager();
        List<PackExecutor.ConfigFile> files = packs.getConfigFiles(ConfigFileType.ITEM);
        for (PackExecutor.ConfigFile cf : files) loadFile(cf.pack(), cf.file());
        MythicLogger.log("Loaded " + items.size() + " item(s)");
    }

    private void loadFile(Pack pack, File file) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getKeys(false)) {
            if (!yml.isConfigurationSection(key)) continue;
            try {
                register(new MythicItem(pack, file, key, new MythicConfigImpl(key, file, yml)));
            } catch (RuntimeException e) {
                MythicLogger.error("Could not load item {0} from {1}: {2}", key, file.getPath(), e);
            }
        }
    }

    public void register(MythicItem item) {
        if (items.containsKey(item.getInternalName())) {
            MythicLogger.error("Duplicate item {0} in {1}", item.getInternalName(), item.getFile());
        }
        items.put(item.getInternalName(), item);
    }

    public Optional<MythicItem> getItem(String name) {
        if (name == null) return Optional.empty();
        MythicItem item = items.get(name);
        if (item == null) {
            for (MythicItem i : items.values()) if (i.getInternalName().equalsIgnoreCase(name)) return Optional.of(i);
        }
        return Optional.ofNullable(item);
    }

    public Collection<MythicItem> getItems() {
        return new ArrayList<>(items.values());
    }

    /** A generated stack of the named item, or null when there is no such item. */
    public ItemStack getItemStack(String name, int amount) {
        return getItem(name).map(i -> BukkitAdapter.adapt(i.generateItemStack(amount))).orElse(null);
    }

    /** The host item type a stack was generated from (the type key), or null. */
    public String getMythicTypeFromItem(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        ItemMeta meta = stack.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(ItemKeys.TYPE, PersistentDataType.STRING);
    }

    private boolean flag(ItemStack stack, org.bukkit.NamespacedKey key, String option) {
        if (stack == null || !stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) return true;
        String type = getMythicTypeFromItem(stack);
        return type != null && getItem(type).map(i -> i.getConfig().getBoolean(option, false)).orElse(false);
    }

    /** Whether the stack may not be enchanted (its item sets {@code Options.PreventEnchanting}). */
    public boolean getEnchantingDisabled(ItemStack stack) {
        return flag(stack, ItemKeys.PREVENT_ENCHANTING, "Options.PreventEnchanting");
    }
}
