// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataHolder;

/** Everything an item stack carries beyond its material and amount. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    void displayName(Component name);

    boolean hasItemName();

    String getItemName();

    void setItemName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey model);

    boolean hasEnchant(Enchantment enchantment);

    int getEnchantLevel(Enchantment enchantment);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasMaxStackSize();

    int getMaxStackSize();

    void setEnchantmentGlintOverride(Boolean glint);

    boolean hasEquippable();

    /** A copy of the equippable component (a fresh one when the item has none). */
    EquippableComponent getEquippable();

    void setEquippable(EquippableComponent equippable);

    ItemMeta clone();
}
