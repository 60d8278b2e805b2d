package io.lumine.mythiccrucible.skills;

import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.items.CrucibleItem;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The look of a thrown trident item, read from the item's "TridentModel" option. A number is a
 * custom model data value; anything else is an item model key ("namespace:path", or a bare path
 * in the generation namespace).
 */
public class TridentProjectileWrapper {
    private Integer customModelData = null;
    private NamespacedKey itemModel = null;

    public TridentProjectileWrapper(CrucibleItem item) {
        String model = item.getConfig().getString("TridentModel", null);
        if (model == null || model.isBlank()) {
            return;
        }
        model = model.trim();
        var number = Numbers.parseInteger(model);
        if (number.isPresent()) {
            this.customModelData = number.getAsInt();
        } else if (model.contains(":")) {
            this.itemModel = NamespacedKey.fromString(model.toLowerCase());
        } else {
            this.itemModel = new NamespacedKey(PackGenerationManager.getDefaultNamespace(), model.toLowerCase());
        }
    }

    /**
     * Gives the thrown trident a copy of its stack carrying the projectile model. The glint is
     * forced on or off, so an enchanted trident keeps shining while in flight.
     */
    public void applyToTrident(Trident trident, boolean enchanted) {
        ItemStack stack = trident.getItemStack();
        if (stack == null) {
            return;
        }
        ItemStack display = stack.clone();
        ItemMeta meta = display.getItemMeta();
        if (meta == null) {
            return;
        }
        if (customModelData != null) {
            meta.setCustomModelData(customModelData);
        }
        if (itemModel != null) {
            meta.setItemModel(itemModel);
        }
        meta.setEnchantmentGlintOverride(enchanted);
        display.setItemMeta(meta);
        trident.setItemStack(display);
    }
}
