// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** The equipment of a non-player living entity: one stack per slot (copies in, the stored stack out). */
public class StandInEntityEquipment implements EntityEquipment {

    private final Entity holder;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public StandInEntityEquipment(Entity holder) {
        this.holder = holder;
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = items.get(slot);
        // Hands out the stored stack itself, so changing it changes this slot; the server's
        // equipment returns a copy of the slot's stack instead.
        return item == null || item.isEmpty() ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.isEmpty()) items.remove(slot); else items.put(slot, item.clone());
    }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
    public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }
    public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
    public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }

    @Override
    public Entity getHolder() { return holder; }
}
