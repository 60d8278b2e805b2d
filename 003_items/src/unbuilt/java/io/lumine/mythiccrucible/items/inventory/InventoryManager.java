/*
 * Sends Bukkit inventory events to bag inventories and opens bags when players use them. Open,
 * click and close events whose inventory holder is a BagInventory go to that bag's handler. A
 * right-click in the air with a bag item in the main hand builds a new BagInventory and opens it.
 * The two getInventory overloads build the Bukkit inventory: one decodes stored contents from the
 * stack's MYTHIC_BAG tag, and the other makes an empty inventory sized and titled from the item's
 * inventory data. Every subscription is bound to this module.
 */
package io.lumine.mythiccrucible.items.inventory;

import io.lumine.mythic.api.volatilecode.handlers.VolatileItemHandler;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.CrucibleItemType;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.inventory.bags.BagInventory;
import io.lumine.mythiccrucible.utils.InventoryUtils;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Handles interactions on AbstractInventory classes.
 */
public class InventoryManager extends ReloadableModule<MythicCrucible> {
    private final ItemManager itemManager;

    public InventoryManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = itemManager;
        load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        Events.subscribe(InventoryOpenEvent.class).filter(e -> e.getInventory().getHolder() instanceof BagInventory)
                .handler(e -> ((BagInventory) e.getInventory().getHolder()).onOpen(e))
                .bindWith(this);
        // The holder is taken from the top inventory of the clicker's open view, so clicks in the
        // player's own lower inventory also reach the bag and can be cancelled there.
        Events.subscribe(InventoryClickEvent.class)
                .filter(e -> e.getWhoClicked().getOpenInventory().getTopInventory()
                        .getHolder() instanceof BagInventory)
                .handler(e -> ((BagInventory) e.getWhoClicked().getOpenInventory().getTopInventory().getHolder())
                        .onClick(e))
                .bindWith(this);
        Events.subscribe(InventoryCloseEvent.class).filter(e -> e.getInventory().getHolder() instanceof BagInventory)
                .handler(e -> ((BagInventory) e.getInventory().getHolder()).onClose(e))
                .bindWith(this);
        Events.subscribe(PlayerInteractEvent.class)
                .filter((pi) -> pi.getAction() == Action.RIGHT_CLICK_AIR && pi.getHand() == EquipmentSlot.HAND)
                .filter(pi -> pi.hasItem() && isBag(pi.getItem()))
                .handler(pi -> {
                    // If the stack maps to no Crucible item, nothing opens.
                    itemManager.getItem(pi.getItem()).ifPresent(item -> {
                        BagInventory bag = new BagInventory(pi.getPlayer(), item.getInventoryData(), pi.getItem());
                        bag.openInventory();
                    });
                }).bindWith(this);
    }

    public void unload() {
    }

    /**
     * Only checks that a MYTHIC_BAG tag exists, not what it holds; a bag closed empty has no tag
     * and returns false.
     */
    public boolean hasItems(ItemStack item) {
        CompoundTag nbt = itemHandler().getNBTData(item);
        return nbt.containsKey("MYTHIC_BAG");
    }

    public boolean isBag(ItemStack item) {
        Optional<CrucibleItem> cItemOpt = itemManager.getItem(item);
        return cItemOpt.filter(crucibleItem -> crucibleItem.getType() == CrucibleItemType.BAG).isPresent();
    }

    public Inventory getInventory(AbstractInventory inv, ItemStack item) {
        CompoundTag nbt = MythicBukkit.inst().getVolatileCodeHandler().getItemHandler().getNBTData(item);
        if (nbt.containsKey("MYTHIC_BAG")) {
            // The item is found by the MYTHIC_TYPE name in the tag, and Optional.get throws
            // NoSuchElementException when no item has that name.
            CrucibleItem cItem = itemManager.getItem(nbt.getString("MYTHIC_TYPE")).get();
            CompoundTag bagNbt = nbt.getCompound("MYTHIC_BAG");
            String invStr = bagNbt.getString("INVENTORY");
            // The decoded inventory takes its title from the item's config and uses the given bag
            // as holder, so later events on it are routed back to that bag.
            return InventoryUtils.decodeInventory(invStr, cItem.getInventoryData().inventoryTitle(), inv);
        }
        // Null means the stack stores no contents; BagInventory then falls back to the
        // empty-inventory overload.
        return null;
    }

    public Inventory getInventory(AbstractInventory inv, CrucibleItem item) {
        String title = item.getInventoryData().inventoryTitle();
        int size = item.getInventoryData().inventorySize();
        // Bukkit requires a chest inventory size that is a multiple of 9, so inventorySize must
        // meet that.
        return Bukkit.createInventory(inv, size, title);
    }

    private VolatileItemHandler itemHandler() {
        return MythicBukkit.inst().getVolatileCodeHandler().getItemHandler();
    }
}
