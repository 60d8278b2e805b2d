package io.lumine.mythiccrucible.items.durability;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.papermc.paper.datacomponent.DataComponentTypes;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Wears down items on the plug-in's behalf (a paint brush used on furniture, for example) the way
 * the server wears down a tool: the damage goes through PlayerItemDamageEvent first, so item
 * skills and other plug-ins see it and may change or cancel it, and an item whose damage reaches
 * its durability breaks (one is taken from the stack).
 */
public class DurabilityListener extends ReloadableModule<MythicCrucible> {

    public DurabilityListener(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // Damage is applied on request (damageItem); nothing to subscribe to.
    }

    @Override
    public void unload() {
    }

    public void damageItem(Player player, ItemStack item, int amount) {
        if (item == null || amount <= 0 || item.getType().isAir()) {
            return;
        }
        // The stack's own maximum (max_damage) counts first, then the material's.
        int maxDurability = item.getDataOrDefault(DataComponentTypes.MAX_DAMAGE, (int) item.getType().getMaxDurability());
        ItemMeta meta = item.getItemMeta();
        if (maxDurability <= 0 || !(meta instanceof Damageable) || meta.isUnbreakable()) {
            return;
        }

        PlayerItemDamageEvent event = new PlayerItemDamageEvent(player, item, amount);
        Events.call(event);
        if (event.isCancelled() || event.getDamage() <= 0) {
            return;
        }

        // The listeners may have changed the stack's meta, so it is read again.
        meta = item.getItemMeta();
        Damageable damageable = (Damageable) meta;
        int damage = damageable.getDamage() + event.getDamage();
        if (damage >= maxDurability) {
            item.setAmount(item.getAmount() - 1);
            damageable.setDamage(0);
        } else {
            damageable.setDamage(damage);
        }
        if (item.getAmount() > 0) {
            item.setItemMeta(meta);
        }
    }
}
