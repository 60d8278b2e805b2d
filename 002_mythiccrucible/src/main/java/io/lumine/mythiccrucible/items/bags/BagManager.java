package io.lumine.mythiccrucible.items.bags;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.CrucibleItemType;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;

import java.util.Optional;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Opens bag items on right-click and keeps a bag's stored contents in step with its open
 * inventory.
 */
public class BagManager extends ReloadableModule<MythicCrucible> {
    private final ItemManager itemManager;

    public BagManager(ItemManager manager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = manager;
        // Listeners are registered as soon as the module is constructed.
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {

        // Whenever a player clicks we check if we have a backpack inventory open, if so delegate the click event off to the backpack
        // so it can perform logic like disallowing putting bags inside bags
        Events.subscribe(InventoryClickEvent.class).handler(event -> {
            // Ensure we have a viewer
            if (event.getViewers().isEmpty()) {
                return;
            }

            // Get the inventory for our viewer
            final HumanEntity viewer = event.getViewers().get(0);
            // Only the first viewer is checked. The holder of the top inventory decides whether a
            // bag view is open.
            final InventoryHolder holder = viewer.getOpenInventory().getTopInventory().getHolder();

            // If this inventory is a bag
            if (holder instanceof BagImpl bag) {
                // Contents are saved one tick later, after the server has applied the click, so
                // the snapshot reflects the result. This also runs when the click was cancelled.
                bag.click(event);
                // Update the contents of the bag
                Schedulers.sync().runLater(() -> bag.updateFromInventory(viewer.getOpenInventory().getTopInventory()),1L);
            }
        }).bindWith(this);

        // Whenever a player drags we check if we have a backpack inventory open, if so delegate the drag event off to the backpack
        // so it can perform logic like disallowing putting bags inside bags
        Events.subscribe(InventoryDragEvent.class).handler(event -> {
            if (event.getViewers().isEmpty()) {
                return;
            }

            final HumanEntity viewer = event.getViewers().get(0);
            final InventoryHolder holder = viewer.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof BagImpl bag) {
                // Saving is delayed one tick for the same reason as for clicks.
                bag.drag(event);
                // Update the contents of the bag
                Schedulers.sync().runLater(() -> bag.updateFromInventory(viewer.getOpenInventory().getTopInventory()),1L);
            }
        }).bindWith(this);

        // Open the bag when a player right-clicks with it in their main hand
        Events.subscribe(PlayerInteractEvent.class)
                .filter(event -> (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) && event.getHand() == EquipmentSlot.HAND)
                .filter(event -> event.hasItem() && this.isBag(event.getItem()))
                .handler(event -> itemManager.getItem(event.getItem()).ifPresent(item -> {
                    // A new BagImpl is made for each open. It keeps the held ItemStack, so saves
                    // write into that stack.
                    BagImpl backpack = new BagImpl(item.getInventoryData(), event.getItem(), this);
                    event.getPlayer().openInventory(backpack.getInventory());
                })).bindWith(this);
    }

    @Override
    public void unload() {

    }

    /**
     * False when the stack has no meta. Otherwise it is true only when the bag inventory key is
     * present.
     */
    public boolean hasItems(ItemStack itemStack) {
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta == null) {
            return false;
        }
        PersistentDataContainer pdc = itemMeta.getPersistentDataContainer();
        return pdc.has(ItemDataKeys.BAG_INVENTORY);
    }

    /**
     * Recognises a bag by its item type rather than its stored data, so empty bags also count.
     */
    public boolean isBag(ItemStack itemStack) {
        Optional<CrucibleItem> maybeItem = itemManager.getItem(itemStack);
        return maybeItem.filter(crucibleItem -> crucibleItem.getType() == CrucibleItemType.BAG).isPresent();
    }
}
