// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.items;

import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.text.Text;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Builder for item stacks: each step edits a copy of the stack, build() hands out a copy. */
public final class ItemFactory {
    private final ItemStack item;

    private ItemFactory(ItemStack item) {
        this.item = item;
    }

    public static ItemFactory of(Material material) {
        return new ItemFactory(new ItemStack(material));
    }

    public static ItemFactory of(ItemStack item) {
        return new ItemFactory(item.clone());
    }

    private ItemFactory meta(Consumer<ItemMeta> edit) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            edit.accept(meta);
            item.setItemMeta(meta);
        }
        return this;
    }

    /** The display name; legacy codes and MiniMessage tags are turned into the name component. */
    public ItemFactory name(String name) {
        return meta(m -> m.displayName(Text.parse(name)));
    }

    public ItemFactory lore(List<String> lines) {
        return meta(m -> {
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            for (String line : lines) lore.add(Text.parse(line));
            m.lore(lore);
        });
    }

    public ItemFactory customModelData(int data) {
        return meta(m -> m.setCustomModelData(data));
    }

    public ItemFactory itemModel(NamespacedKey model) {
        return meta(m -> m.setItemModel(model));
    }

    /** Dyes leather armour and tints potions; other items are left as they are. */
    public ItemFactory color(Chroma color) {
        if (color == null) return this;
        return meta(m -> {
            if (m instanceof LeatherArmorMeta leather) leather.setColor(color.toBukkit());
            else if (m instanceof PotionMeta potion) potion.setColor(color.toBukkit());
        });
    }

    public ItemFactory color(String color) {
        return color(Chroma.of(color));
    }

    public ItemStack build() {
        return item.clone();
    }
}
