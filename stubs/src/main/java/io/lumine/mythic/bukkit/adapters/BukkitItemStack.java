// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.adapters.items.components.AbstractItemEquippableComponent;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

import java.util.function.Consumer;

/**
 * A server item stack seen through the host's adapter layer. It wraps the very stack it was made
 * from, so each builder step changes that stack.
 */
public class BukkitItemStack implements AbstractItemStack {
    private final ItemStack itemStack;

    public BukkitItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public BukkitItemStack(Material material) {
        this(new ItemStack(material));
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** Edits the stack's meta and writes it back. */
    public BukkitItemStack editMeta(Consumer<ItemMeta> edit) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            edit.accept(meta);
            itemStack.setItemMeta(meta);
        }
        return this;
    }

    public BukkitItemStack name(Component name) {
        return editMeta(meta -> meta.displayName(name));
    }

    public BukkitItemStack modelData(int customModelData) {
        return editMeta(meta -> meta.setCustomModelData(customModelData));
    }

    public BukkitItemStack itemModel(NamespacedKey model) {
        return editMeta(meta -> meta.setItemModel(model));
    }

    public BukkitItemStack breakable(boolean breakable) {
        return editMeta(meta -> meta.setUnbreakable(!breakable));
    }

    /** Hides every tooltip part an item flag can hide. */
    public BukkitItemStack hideAll() {
        return editMeta(meta -> meta.addItemFlags(ItemFlag.values()));
    }

    /** Dyes leather armour and tints potions; other items are left as they are. */
    public BukkitItemStack color(Chroma color) {
        return editMeta(meta -> {
            if (meta instanceof LeatherArmorMeta leather) leather.setColor(color.toBukkit());
            else if (meta instanceof PotionMeta potion) potion.setColor(color.toBukkit());
        });
    }

    /** Gives the stack the equippable part of an item definition (its equipment model). */
    public BukkitItemStack applyEquippableComponent(AbstractItemEquippableComponent component) {
        if (component != null) component.apply(null, null, this);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BukkitItemStack b && b.itemStack.equals(itemStack);
    }

    @Override
    public int hashCode() {
        return itemStack.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(itemStack);
    }
}
