/*
 * Tags plain armor items with an armor trim chosen by material-name prefix. Nothing happens unless
 * both the Enabled and ConvertBaseArmor properties are true. In that case load fills a
 * material-to-pattern map from the HideBaseArmor list and subscribes handlers for player join,
 * crafting and armor equipping. Each handler checks an item's material against that map and swaps
 * in the result of convertArmorItem, which attaches a trim whose pattern is named by the map
 * entry. unload empties the map.
 */
package io.lumine.mythiccrucible.items.armor;

import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorEquipEvent;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

public class CustomArmorManager extends ReloadableModule<MythicCrucible> implements PropertyHolder {
    /**
     * Both flags default to false, and load needs both to be true before it builds the map or
     * registers any handler.
     */
    private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION, "Enabled", false);
    private static final BooleanProp CONVERT = Property.Boolean(Scope.GENERATION, "ConvertBaseArmor", false);
    /**
     * Entries are material-name prefixes; each one, lower-cased, also becomes the path of the trim
     * pattern key.
     */
    private static final StringListProp HIDDEN_ARMORS = Property.StringList(Scope.GENERATION, "HideBaseArmor");

    /**
     * Maps each matched material to its lower-cased prefix; a material absent from this map is
     * never converted.
     */
    private final Map<Material, String> conversionMap = Maps.newConcurrentMap();
    private final ItemManager itemManager;

    public CustomArmorManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = itemManager;

        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        if (!ENABLED.get(this) || !CONVERT.get(this)) {
            return;
        }

        for (String armorType : HIDDEN_ARMORS.get(this)) {
            for (Material mat : Material.values()) {
                // Only the material name is upper-cased here, not the configured prefix, so a
                // prefix matches only when written in upper case. "IRON" maps IRON_HELMET,
                // IRON_BOOTS and also non-armor such as IRON_INGOT to "iron"; those others are
                // skipped later because their meta is not ArmorMeta. When two prefixes match one
                // material, the later list entry wins.
                if (mat.name().toUpperCase().startsWith(armorType)) {
                    conversionMap.put(mat, armorType.toLowerCase());
                }
            }
        }
        // Scans every slot of the inventory, so matching items a player already holds are
        // converted when they join.
        Events.subscribe(PlayerJoinEvent.class).handler(event -> {
            Player player = event.getPlayer();
            PlayerInventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                if (item != null && this.conversionMap.containsKey(item.getType())) {
                    inventory.setItem(i, this.convertArmorItem(item));
                }
            }
        }).bindWith(this);

        // Replaces the craft result in the event itself, so the crafted item already carries the
        // trim.
        Events.subscribe(CraftItemEvent.class).handler(event -> {
            ItemStack item = event.getCurrentItem();
            if (item != null && this.conversionMap.containsKey(item.getType())) {
                event.setCurrentItem(this.convertArmorItem(item));
            }
        }).bindWith(this);

        Events.subscribe(ArmorEquipEvent.class).handler(event -> {
            ItemStack item = event.getNewArmorPiece();
            if (item != null && this.conversionMap.containsKey(item.getType())) {
                event.setNewArmorPiece(this.convertArmorItem(item));
            }
        }).bindWith(this);
    }

    @Override
    public void unload() {
        this.conversionMap.clear();
    }

    @Override
    public String getPropertyNode() {
        // All three properties are read under the pack generation node followed by
        // ".CustomArmor.Trims".
        return getPlugin().getPackGenerationManager().getPropertyNode() + ".CustomArmor.Trims";
    }

    private ItemStack convertArmorItem(ItemStack item) {
        // Items without meta get a fresh one from the item factory, so the ArmorMeta check below
        // can still succeed for them.
        if (!item.hasItemMeta()) {
            item.setItemMeta(Bukkit.getItemFactory().getItemMeta(item.getType()));
        }

        ItemMeta meta = item.getItemMeta();
        if (meta instanceof ArmorMeta armorMeta) {
            // An existing trim is kept, so a trim the item already has is not overwritten and
            // converting an item twice changes nothing.
            if (armorMeta.hasTrim()) {
                return item;
            }
            String type = conversionMap.get(item.getType());
            if (type == null) return item;

                // The trim material key is fixed for every item; only the pattern varies, e.g. map
                // value "iron" gives pattern key minecraft:iron.
                NamespacedKey materialKey = NamespacedKey.fromString("minecraft:custom_armor");
                NamespacedKey patternKey = NamespacedKey.fromString("minecraft:" + type);

                TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
                TrimPattern trimPattern = Registry.TRIM_PATTERN.get(patternKey);


                ArmorTrim trim = new ArmorTrim(trimMaterial, trimPattern);
                armorMeta.setTrim(trim);
                // getItemMeta returns a copy, so the edited meta must be written back for the trim
                // to stick.
                item.setItemMeta(armorMeta);
        }

        // Every path returns the same instance it was given, changed or not, and the callers store
        // it back into the slot or event.
        return item;
    }
}
