package io.lumine.mythiccrucible.items.bows;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;

import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Bows and crossbows of items with Options.InfiniteQuiver (marked INFINITE_ARROWS on the stack)
 * shoot without using up the arrow, and the shot arrow cannot be picked up again, so no arrows
 * are gained.
 */
public class InfiniteBowListener extends ReloadableModule<MythicCrucible> {

    public InfiniteBowListener(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        Events.subscribe(EntityShootBowEvent.class, EventPriority.HIGH)
                .filter(event -> !event.isCancelled())
                .filter(event -> event.getEntity() instanceof Player)
                .filter(event -> isInfinite(event.getBow()))
                .handler(event -> {
                    event.setConsumeItem(false);
                    if (event.getProjectile() instanceof AbstractArrow arrow) {
                        arrow.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY);
                    }
                }).bindWith(this);
    }

    @Override
    public void unload() {
        // The subscription is bound to this module and ends with it.
    }

    public static boolean isInfinite(ItemStack bow) {
        return bow != null && bow.hasItemMeta()
                && bow.getItemMeta().getPersistentDataContainer().has(ItemDataKeys.INFINITE_ARROWS, PersistentDataType.BYTE);
    }
}
