/*
 * Shows a bag item's contents as an inventory and saves them back into the bag stack's NBT.
 * Opening the view marks the stack with an open flag. Clicks that would move this bag, or any
 * stack that already holds saved contents, are cancelled. Closing strips the bag tags and, if
 * anything is left inside, encodes the contents under a new MYTHIC_BAG tag and reduces the stack
 * to one. Spare copies go back to the player or drop at their feet.
 */
package io.lumine.mythiccrucible.items.inventory.bags;

import io.lumine.mythic.core.utils.jnbt.CompoundTag;
import io.lumine.mythiccrucible.items.inventory.AbstractInventory;
import io.lumine.mythiccrucible.items.inventory.InventoryItemContext;
import io.lumine.mythiccrucible.utils.InventoryUtils;
import io.lumine.mythiccrucible.utils.NBTUtils;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class BagInventory extends AbstractInventory {
    /**
     * Set on open and removed on close by removeBagNBT.
     */
    private static final String INVENTORY_OPEN = "inventoryopen";
    private final ItemStack itemStack;

    public BagInventory(Player player, InventoryItemContext data, ItemStack itemStack) {
        super(player, data.crucibleItem());
        this.itemStack = itemStack;
    }

    @Override
    public @NotNull Inventory getInventory() {
        Inventory inv = manager.getInventory(this, itemStack);
        return inv != null ? inv : manager.getInventory(this, crucibleItem);
    }

    @Override
    public void onOpen(InventoryOpenEvent e) {
        // NBTUtils returns a stack, so only its meta is copied back onto the held itemStack
        // reference.
        itemStack.setItemMeta(NBTUtils.setNBTData(itemStack,
                NBTUtils.getNBTData(itemStack).builder(r -> r.putBoolean(INVENTORY_OPEN, true))).getItemMeta());
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        ItemStack current = e.getCurrentItem();
        ItemStack cursor = e.getCursor();
        // With neither a clicked item nor a cursor item, the click passes through.
        if (current == null && cursor == null) {
            return;
        }

        // isSimilar compares meta and ignores amount, so any stack identical to this bag, the open
        // flag included, is blocked from being moved.
        if ((current != null && this.itemStack.isSimilar(current))
                || (cursor != null && this.itemStack.isSimilar(cursor))) {
            e.setCancelled(true);
        }

        // Blocks any stack that carries a MYTHIC_BAG tag, so a filled bag cannot be put inside
        // another bag; an empty bag has no tag and is not stopped here unless it is this bag.
        if ((current != null && manager.hasItems(current)) || (cursor != null && manager.hasItems(cursor))) {
            e.setCancelled(true);
        }
    }

    @Override
    public void onClose(InventoryCloseEvent e) {
        Inventory closedInventory = e.getInventory();
        // Both tags are stripped first, so an empty bag ends with neither the stored contents nor
        // the open flag.
        ItemStack clone = removeBagNBT(itemStack.clone());

        // When empty, the amount is left as it was, so a stack of three stays three.
        if (closedInventory.isEmpty()) {
            itemStack.setItemMeta(clone.getItemMeta());
        } else {
            String newInv = InventoryUtils.encodeInventoryToString(closedInventory);
            itemStack.setItemMeta(createBagNBT(clone, newInv).getItemMeta());
            // Set after createBagNBT has given the other copies back to the player.
            itemStack.setAmount(1);
        }
    }

    private ItemStack removeBagNBT(ItemStack item) {
        return NBTUtils.setNBTData(item, NBTUtils.getNBTData(item).builder(r -> {
            r.remove("MYTHIC_BAG");
            r.remove(INVENTORY_OPEN);
        }));
    }

    private ItemStack createBagNBT(ItemStack item, String contents) {
        item = NBTUtils.setNBTData(item, NBTUtils.getNBTData(item).builder(r -> r.put(
                "MYTHIC_BAG",
                CompoundTag.create(c -> {
                    // A new random UUID on each save makes every saved bag's tag distinct, so two
                    // filled bags do not count as similar.
                    c.putUUID("UUID", UUID.randomUUID());
                    c.putString("INVENTORY", contents);
                }))));

        // Example: closing a stack of 3 bags saves the contents on this stack and gives back a
        // clone of 2 with no bag tags; whatever does not fit is dropped at the player, and onClose
        // then sets this stack to 1.
        if (item.getAmount() > 1) {
            ItemStack clone = removeBagNBT(item.clone());
            clone.setAmount(clone.getAmount() - 1);
            HashMap<Integer, ItemStack> leftOver = player.getInventory().addItem(clone);
            for (ItemStack is : leftOver.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), is);
            }
        }

        return item;
    }
}
