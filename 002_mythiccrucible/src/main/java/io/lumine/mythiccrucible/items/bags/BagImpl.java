/*
 * Binds one bag item stack to a temporary inventory view. getInventory rebuilds the view from the
 * item's persistent data, which is a list of containers each holding a slot index and a serialized
 * stack. BagManager's listeners pass clicks and drags in that view to click and drag, which cancel
 * moves of this bag or of any item holding bag contents. One tick later the listeners call
 * updateFromInventory to write the view back onto the item.
 */
package io.lumine.mythiccrucible.items.bags;

import io.lumine.mythiccrucible.items.ItemDataKeys;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

record BagImpl(BagItemContext bagItemContext, ItemStack bagItemStack, BagManager bagManager) implements Bag {
    /**
     * Passing this as the holder is how BagManager's listeners recognise the view as a bag.
     * Entries return to their saved slots: one with slot 4 and a serialized sword puts the sword
     * at index 4.
     */
    @Override
    public @NotNull Inventory getInventory() {
        // Create a new Bukkit inventory object
        Inventory inventory = Bukkit.createInventory(this, bagItemContext.inventorySize(), bagItemContext.inventoryTitle());

        // If there are items, add them into our inventory
        if (bagManager.hasItems(bagItemStack)) {
            PersistentDataContainer pdc = bagItemStack.getItemMeta().getPersistentDataContainer();
            List<PersistentDataContainer> dataContainers = pdc.get(ItemDataKeys.BAG_INVENTORY, PersistentDataType.LIST.dataContainers());

            for (PersistentDataContainer dataContainer : dataContainers) {
                Integer slot = dataContainer.get(ItemDataKeys.BAG_SLOT, PersistentDataType.INTEGER);
                byte[] itemStackBytes = dataContainer.get(ItemDataKeys.BAG_ITEM_STACK, PersistentDataType.BYTE_ARRAY);
                if (itemStackBytes == null) {
                    continue;
                }
                ItemStack itemStack = ItemStack.deserializeBytes(itemStackBytes);
                inventory.setItem(slot, itemStack);
            }
        }

        // Return the inventory
        return inventory;
    }

    public void click(InventoryClickEvent event) {
        // Ensure a bag is not swapped in from the hotbar
        if (event.getAction() == InventoryAction.HOTBAR_SWAP || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
            // For number-key actions the moved item sits in the player's own inventory at the
            // hotbar index the key names, not under the cursor, so it has to be fetched from
            // there.
            ItemStack hotbarItem = event.getView().getBottomInventory().getItem(event.getHotbarButton());
            if (hotbarItem == null) {
                return;
            }
            // isSimilar ignores stack size, so a copy of this bag at any amount matches; hasItems
            // catches any other item that already carries bag contents.
            if (bagItemStack.isSimilar(hotbarItem) || bagManager().hasItems(hotbarItem)) {
                event.setCancelled(true);
            }

        // Ensure we are not clicking a bag with a bag on the cursor
        } else {
            ItemStack currentItem = event.getCurrentItem();
            ItemStack cursorItem = event.getCursor();

            // prefer consistency over throwing a null reference
            if (currentItem == null && cursorItem == null) {
                return;
            }

            // Either the clicked slot's item or the cursor's item can be the one being moved, so
            // both are checked.
            if ((currentItem != null && (bagItemStack.isSimilar(currentItem) || bagManager.hasItems(currentItem)))
                    || (cursorItem != null && (bagItemStack.isSimilar(cursorItem) || bagManager.hasItems(cursorItem)))) {
                event.setCancelled(true);
            }
        }
    }

    public void drag(InventoryDragEvent event) {
        // Ensure we are not dragging a bag with a bag on the cursor
        if (bagItemStack.isSimilar(event.getOldCursor()) || bagManager.hasItems(event.getOldCursor())) {
            event.setCancelled(true);
        }
    }

    /**
     * Serialises the view back into the bag item. BagManager runs it one tick after each click or
     * drag so that the event's move has already been applied.
     */
    public void updateFromInventory(Inventory inventory) {
        // getItemMeta returns a copy, so edits reach the item only through the setItemMeta call at
        // the end.
        ItemMeta itemMeta = bagItemStack.getItemMeta();
        PersistentDataContainer pdc = itemMeta.getPersistentDataContainer();

        // If the inventory is not empty, update the bag NBT
        if (!inventory.isEmpty()) {
            List<PersistentDataContainer> dataContainers = new ArrayList<>();

            // Walks the slots by index so the saved positions match. For example, a 27-slot view
            // with items in slots 0 and 5 yields two entries, for slot 0 and slot 5.
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack itemStack = inventory.getItem(slot);
                if (itemStack == null || itemStack.getType() == Material.AIR) {
                    continue;
                }
                PersistentDataContainer newDataContainer = pdc.getAdapterContext().newPersistentDataContainer();
                newDataContainer.set(ItemDataKeys.BAG_SLOT, PersistentDataType.INTEGER, slot);
                newDataContainer.set(ItemDataKeys.BAG_ITEM_STACK, PersistentDataType.BYTE_ARRAY, itemStack.serializeAsBytes());
                dataContainers.add(newDataContainer);
            }

            // Replaces the whole stored list, so slots emptied since the last save drop out.
            pdc.set(ItemDataKeys.BAG_INVENTORY, PersistentDataType.LIST.dataContainers(), dataContainers);

        // Otherwise remove it
        } else {
            // With the key gone, hasItems reports false and getInventory opens the bag empty.
            pdc.remove(ItemDataKeys.BAG_INVENTORY);
        }

        // Update item meta of our source bag item
        bagItemStack.setItemMeta(itemMeta);
    }
}
