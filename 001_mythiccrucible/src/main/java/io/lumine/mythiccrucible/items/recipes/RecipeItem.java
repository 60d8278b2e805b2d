/*
 * Wraps an ItemStack and compares it with another item by whether each has item meta and by custom
 * model data.
 */
package io.lumine.mythiccrucible.items.recipes;

import lombok.Data;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@Data
public class RecipeItem {
    private final ItemStack itemStack;
    private boolean matchNBT = false;

    public RecipeItem(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public boolean matches(RecipeItem item) {
        // A null argument matches only when this wraps null or an AIR stack.
        if (item == null) return itemStack == null || itemStack.getType() == Material.AIR;
        return matches(item.getItemStack());
    }
    public boolean matches(ItemStack itemStack) {
        // material isn't compared here
        itemStack.getType();

        // Both stacks must have item meta, or both must lack it, before their metas are compared.
        if (this.itemStack.hasItemMeta() != itemStack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = this.itemStack.getItemMeta();
        ItemMeta otherMeta = itemStack.getItemMeta();

        if (meta.hasCustomModelData() != otherMeta.hasCustomModelData()) {
            return false;
        }
        // Model data values are compared only when present; the check above already requires both
        // sides to agree on presence.
        if (meta.hasCustomModelData() && meta.getCustomModelData() != otherMeta.getCustomModelData()) {
            return false;
        }

        if (!this.matchNBT) {
            return true;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Renders as TYPE:modelData, for example "STICK:1001", or TYPE:0 when there is no meta or
        // no model data.
        builder.append(itemStack.getType());

        if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasCustomModelData()) {
            builder.append(":");
            builder.append(itemStack.getItemMeta().getCustomModelData());
        } else {
            builder.append(":0");
        }

        return builder.toString();
    }
}
