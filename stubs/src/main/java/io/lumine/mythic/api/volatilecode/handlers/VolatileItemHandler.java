// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.volatilecode.handlers;

import io.lumine.mythic.core.utils.MythicGson;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Item internals: the stand-in keeps an item's extra tag data as JSON in its data container (key
 * under the host namespace); {@link #getNBTData} returns it with the item's display name/model data.
 */
public class VolatileItemHandler {
    public static final NamespacedKey NBT = new NamespacedKey(io.lumine.mythic.core.constants.ItemKeys.NAMESPACE, "nbt");

    @SuppressWarnings("unchecked")
    public CompoundTag getNBTData(ItemStack item) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (item == null || !item.hasItemMeta()) return new CompoundTag(data);
        ItemMeta meta = item.getItemMeta();
        String json = meta.getPersistentDataContainer().get(NBT, PersistentDataType.STRING);
        if (json != null) data.putAll(MythicGson.get().fromJson(json, Map.class));
        if (meta.hasCustomModelData()) data.put("CustomModelData", meta.getCustomModelData());
        if (meta.hasDisplayName()) data.put("display", Map.of("Name", meta.getDisplayName()));
        return new CompoundTag(data);
    }

    /** A copy of the stack with the compound stored under the key. */
    @SuppressWarnings("unchecked")
    public ItemStack addNBTData(ItemStack item, String key, CompoundTag tag) {
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) return copy;
        String json = meta.getPersistentDataContainer().get(NBT, PersistentDataType.STRING);
        Map<String, Object> data = json == null ? new LinkedHashMap<>() : MythicGson.get().fromJson(json, Map.class);
        data.put(key, tag == null ? null : tag.toPlain());
        meta.getPersistentDataContainer().set(NBT, PersistentDataType.STRING, MythicGson.get().toJson(data));
        copy.setItemMeta(meta);
        return copy;
    }

    /** Empties the stack (the server drops an empty stack from where it was). */
    public void destroyItem(ItemStack item) {
        if (item == null) return;
        item.setAmount(0);
        item.setType(Material.AIR);
    }
}
