/*
 * Builds Crucible items from the core Mythic item definitions and enforces their item flags
 * through Bukkit listeners. The constructor creates the block, furniture, recipe, inventory and
 * durability managers, subscribes to the core reload event, and schedules the first load 20 ticks
 * later. loadItems rebuilds two maps, one keyed by internal name and one by material plus display
 * name, and getItem(ItemStack) checks them in that order. The click, drop, frame, armor stand and
 * craft handlers apply the item flags, while the pickup and held-slot handlers rebuild outdated
 * Mythic items and carry bag contents over.
 */
package io.lumine.mythiccrucible.items;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicReloadedEvent;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.items.ItemFactory;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.config.ConfigExecutor;
import io.lumine.mythic.core.config.IOLoader;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.blocks.CustomBlockManager;
import io.lumine.mythiccrucible.items.durability.DurabilityListener;
import io.lumine.mythiccrucible.items.furniture.FurnitureManager;
import io.lumine.mythiccrucible.items.inventory.InventoryManager;
import io.lumine.mythiccrucible.items.recipes.RecipeManager;
import io.lumine.mythiccrucible.utils.NBTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemManager extends ReloadableModule<MythicCrucible> implements Listener, Terminable {
    /**
     * Captures the two numbers of text such as "Ammunition 12 / 30" as groups 1 and 2, here 12 and
     * 30.
     */
    public static final Pattern AmmunitionRegex = Pattern.compile("Ammunition[ ](\\d+)[ ]/[ ](\\d+)");
    /**
     * Matches a lore range such as "{5-10}", with group 1 as 5 and group 2 as 10. Either bound may
     * be empty, and parseInt then throws when eventCraft reads it.
     */
    public static final Pattern LoreRanges = Pattern.compile("\\{([0-9]*)-([0-9]*)\\}");


    /**
     * Maps each item's internal name to its Crucible item. This map is cleared and refilled on
     * every loadItems.
     */
    private Map<String, CrucibleItem> items = Maps.newConcurrentMap();
    /**
     * Maps a key of the form MATERIAL_displayname to a Crucible item. It is used when a stack has
     * no MYTHIC_TYPE tag.
     */
    private Map<String, CrucibleItem> displayLookup = Maps.newConcurrentMap();
    private IOLoader<MythicCrucible> itemLoader;
    private List<File> itemFiles;
    private List<IOLoader<MythicCrucible>> itemList;

    /**
     * Holds work queued through queueSecondPass. loadItems runs it once every item is in the maps,
     * then empties it.
     */
    private List<Runnable> secondPass = Lists.newArrayList();

    @Getter
    private final CustomBlockManager customBlockManager;
    @Getter
    private final FurnitureManager furnitureManager;
    @Getter
    private final RecipeManager recipeManager;
    @Getter
    private final InventoryManager inventoryManager;
    @Getter
    private final DurabilityListener durabilityListener;

    /**
     * The managers are created before the reload subscription and the first load, so doReload and
     * the scheduled load can use them.
     */
    public ItemManager(MythicCrucible plugin) {
        super(plugin, false);

        this.customBlockManager = new CustomBlockManager(this, plugin);
        this.furnitureManager = new FurnitureManager(this, plugin);
        this.recipeManager = new RecipeManager(this, plugin);
        this.inventoryManager = new InventoryManager(this, plugin);
        this.durabilityListener = new DurabilityListener(this, plugin);

        // Every core reload rebuilds this plugin's items through doReload. bindWith ties the
        // subscription's lifetime to this module.
        Events.subscribe(MythicReloadedEvent.class)
                .handler((e) -> {
                    doReload();
                })
                .bindWith(this);

        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // The first load waits 20 ticks instead of running inside the constructor. Item lookups
        // return empty until this task has run.
        Schedulers.sync().runLater(() -> {
            loadItems();
            this.customBlockManager.calculateTypes();
            Log.info("Loaded " + items.size() + " items.");
        }, 20L);
    }

    @Override
    public void unload() {

    }

    /**
     * Recipes are unregistered and custom blocks unloaded before the items are rebuilt. Block
     * types are worked out again only after both second passes, so they see the new items.
     */
    public void doReload() {
        this.recipeManager.unregisterAll();
        this.customBlockManager.unload();
        loadItems();

        // loadItems has already called runSecondPass once, so a reload runs the clock's second
        // pass twice.
        MythicBukkit.inst().getClock().runSecondPass();
        this.customBlockManager.calculateTypes();
    }

    public void queueSecondPass(Runnable r) {
        secondPass.add(r);
    }


    /**
     * Both maps are cleared first, so an item that fails to build during a reload is absent rather
     * than left over from the last load.
     */
    public void loadItems() {
        items.clear();
        displayLookup.clear();

        MythicCrucible plugin = this.plugin;
        for (MythicItem item : MythicCrucible.core().getItemManager().getItems()) {
            String name = item.getDisplayName();
            // On 1.13 and later, a leading white colour code, made of the section sign and one
            // code character, is cut off with substring(2). For example, a name of white-code +
            // "Blade" is stored as "Blade".
            if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_13) && name != null && name.startsWith("" + ChatColor.WHITE)) {
                // Strip the leading white color code
                name = name.substring(2);
            }
            try {
                // If the constructor throws, nothing is added to either map for this item. The
                // error is logged and the loop goes on to the next item.
                CrucibleItem artifact = new CrucibleItem(this, item);
                items.put(item.getInternalName(), artifact);
                String material = item.getMaterial().toString().toUpperCase();
                // The key is the upper-cased material, an underscore and the name. For example,
                // DIAMOND_SWORD and "Blade" give "DIAMOND_SWORD_Blade".
                String lookup = material + "_" + name;
                displayLookup.put(lookup, artifact);
            } catch (Exception ex) {
                MythicLogger.error("Failed to load Artifact skills for item " + item.getInternalName());
                ex.printStackTrace();
            }
        }

        // These runnables run only after every item is registered, so they can look up any item by
        // name.
        secondPass.forEach(runnable -> runnable.run());
        secondPass.clear();

        MythicBukkit.inst().getClock().runSecondPass();
        Log.info("Attached traits to items.");
    }

    public Optional<CrucibleItem> getItem(String item) {
        if (items.containsKey(item)) {
            return Optional.of(items.get(item));
        }
        return Optional.empty();
    }

    /**
     * The MYTHIC_TYPE tag wins over the display name. A tag naming an unknown item returns empty,
     * and the display-name fallback is not tried.
     */
    public Optional<CrucibleItem> getItem(ItemStack item) {
        CompoundTag compoundTag = MythicBukkit.inst().getVolatileCodeHandler().getItemHandler().getNBTData(item);
        if (compoundTag.containsKey("MYTHIC_TYPE")) {
            CrucibleItem artifact = items.getOrDefault(compoundTag.getString("MYTHIC_TYPE"), null);
            return Optional.ofNullable(artifact);
        }
        // The fallback key joins the stack's material name and its full display name, matching the
        // keys that loadItems builds.
        if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            String lookup = item.getType().toString() + "_" + item.getItemMeta().getDisplayName();
            if (displayLookup.containsKey(lookup)) {
                return Optional.of(displayLookup.get(lookup));
            }
        }
        return Optional.empty();
    }

    /**
     * Both accessors return views of the concurrent map rather than copies, so they reflect later
     * reloads.
     */
    public Collection<CrucibleItem> getItems() {
        return items.values();
    }

    public Collection<String> getItemNames() {
        return items.keySet();
    }

    /**
     * Only item frames are handled here. A destroy item is wiped from the hand, and both destroy
     * and prevent-dropping cancel the interaction, so neither can be put into a frame.
     */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getRightClicked().getType() == EntityType.ITEM_FRAME) {
            Player player = event.getPlayer();

            if (player.getItemInHand().getItemMeta() != null && player.getItemInHand().getItemMeta().getDisplayName() != null) {
                Optional<CrucibleItem> artifact = MythicCrucible.inst().getItemManager().getItem(player.getItemInHand());
                if (artifact.isPresent()) {
                    if (artifact.get().isDestroy()) {
                        player.getItemInHand().setType(Material.AIR);
                        player.getItemInHand().setAmount(0);
                        event.setCancelled(true);
                    }

                    if (artifact.get().preventDropping()) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }


    /**
     * Checks the cursor, then the clicked slot, then the hotbar slot of a number-key swap, in that
     * order. The first destroy item found is replaced with air and ends the handler.
     */
    @EventHandler
    public void onItemClickDestroy(InventoryClickEvent event) {
        ItemStack itemStack = event.getCursor();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
            if (item.isPresent()) {
                if (item.get().isDestroy()) {
                    event.setCursor(new ItemStack(Material.AIR));
                    return;
                }
            }
        }

        // A slot of -1 stops handling once the cursor has been checked, so the clicked-item and
        // hotbar steps are skipped.
        if (event.getSlot() == -1) {
            return;
        }

        itemStack = event.getCurrentItem();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
            if (item.isPresent()) {
                if (item.get().isDestroy()) {
                    event.setCurrentItem(new ItemStack(Material.AIR));
                    return;
                }
            }
        }

        // For number-key swaps, getHotbarButton is the index into the bottom inventory. It is -1
        // when no hotbar key took part, so that index is never read.
        if (event.getAction() == InventoryAction.HOTBAR_SWAP || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
            if (event.getHotbarButton() == -1) return;
            itemStack = event.getView().getBottomInventory().getItem(event.getHotbarButton());
            if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
                Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
                if (item.isPresent()) {
                    if (item.get().isDestroy()) {
                        event.getView().getBottomInventory().setItem(event.getHotbarButton(), new ItemStack(Material.AIR));
                        return;
                    }
                }
            }
        }
    }

    @EventHandler
    public void onItemClick(InventoryClickEvent event) {
        // Returns early when the click is in the player's own inventory and the top view is the
        // player or a crafting inventory. In that case no container is open and the checks below
        // do not apply.
        if (event.getClickedInventory() instanceof PlayerInventory && (event.getInventory() instanceof PlayerInventory || event.getInventory() instanceof CraftingInventory)) {
            return;
        }

        ItemStack itemStack = event.getCursor();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
            if (item.isPresent()) {
                if (item.get().isDestroy()) {
                    itemStack.setType(Material.AIR);
                    itemStack.setAmount(0);
                    return;
                }
                // When the item has a permission the clicker lacks, the stack is turned to air, so
                // it cannot be moved between inventories.
                if (item.get().getPermission().isPresent() && !event.getWhoClicked().hasPermission(item.get().getPermission().get())) {
                    itemStack.setType(Material.AIR);
                    return;
                }

                // A destroy-on-drop stack is turned to air but the handler goes on, so a stack
                // that also prevents dropping still has the click cancelled.
                if (item.get().destroyOnDrop()) itemStack.setType(Material.AIR);
                if (item.get().preventDropping()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        itemStack = event.getCurrentItem();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
            if (item.isPresent()) {
                if (item.get().isDestroy()) {
                    itemStack.setType(Material.AIR);
                    return;
                }
                if (item.get().getPermission().isPresent() && !event.getWhoClicked().hasPermission(item.get().getPermission().get())) {
                    itemStack.setType(Material.AIR);
                    return;
                }
                if (item.get().destroyOnDrop()) itemStack.setType(Material.AIR);
                if (item.get().preventDropping()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
        // The hotbar check has no destroy step, unlike the cursor and clicked-item steps above. It
        // applies only the permission, destroy-on-drop and prevent-dropping rules.
        if (event.getAction() == InventoryAction.HOTBAR_SWAP || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
            if (event.getHotbarButton() == -1) return;
            itemStack = event.getView().getBottomInventory().getItem(event.getHotbarButton());
            if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
                Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
                if (item.isPresent()) {
                    if (item.get().getPermission().isPresent() && !event.getWhoClicked().hasPermission(item.get().getPermission().get())) {
                        itemStack.setType(Material.AIR);
                        return;
                    }
                    if (item.get().destroyOnDrop()) {
                        itemStack.setType(Material.AIR);
                        itemStack.setAmount(0);
                    }

                    if (item.get().preventDropping()) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    /**
     * Missing permission wipes the stack and cancels the drop. Destroy or destroy-on-drop removes
     * the dropped entity without cancelling, so the item leaves the inventory and vanishes.
     * Prevent-dropping cancels, so the item stays in the inventory.
     */
    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        if (event.getItemDrop().getItemStack().getItemMeta() != null && event.getItemDrop().getItemStack().getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(event.getItemDrop().getItemStack());
            if (item.isPresent()) {
                if (item.get().getPermission().isPresent() && !event.getPlayer().hasPermission(item.get().getPermission().get())) {
                    event.getItemDrop().getItemStack().setType(Material.AIR);
                    event.setCancelled(true);
                    return;
                }

                if (item.get().isDestroy() || item.get().destroyOnDrop()) {
                    event.getItemDrop().remove();
                } else if (item.get().preventDropping()) {
                    event.setCancelled(true);
                    return;
                }

                // After a drop that goes through, the player's weapons are parsed again, since the
                // items they hold have changed.
                MythicCrucible.inst().getProfileManager().getPlayerProfile(event.getPlayer()).parseWeapons();
            }
        }
    }

    /**
     * This uses the same rules as the item frame handler, at HIGHEST priority, so its cancellation
     * follows lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractArmorStand(PlayerArmorStandManipulateEvent event) {
        Player player = event.getPlayer();
        if (player.getItemInHand().getItemMeta() != null && player.getItemInHand().getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> artifact = getItem(player.getItemInHand());
            if (artifact.isPresent()) {
                if (artifact.get().isDestroy()) {
                    player.getItemInHand().setType(Material.AIR);
                    player.getItemInHand().setAmount(0);
                    event.setCancelled(true);
                }

                if (artifact.get().preventDropping()) {
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Rolls random numbers into the lore of the crafted result. Any exception, such as from an
     * empty or reversed range, is swallowed and leaves the result unchanged.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void eventCraft(CraftItemEvent event) {
        try {
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
                return;
            }

            ItemStack item = event.getCurrentItem();
            if (item.hasItemMeta()) {
                ItemMeta im = item.getItemMeta();
                int num = 0;
                if (im.hasLore()) {
                    ArrayList<String> parsedLore = new ArrayList<String>();
                    for (String str : im.getLore()) {
                        // Only lines containing "{" are scanned. num is declared outside the line
                        // loop, so {lastrandom} can reuse a roll made on an earlier line, or 0 if
                        // no range has been rolled yet.
                        if (str.contains("{")) {
                            Matcher pMatcher = LoreRanges.matcher(str);
                            while (pMatcher.find()) {
                                int min = Integer.parseInt(pMatcher.group(1));
                                int max = Integer.parseInt(pMatcher.group(2));
                                // nextInt(max - min + 1) + min gives a value from min to max
                                // inclusive. For {5-10}, that is nextInt(6) + 5, so 5 to 10.
                                num = MythicCrucible.r.nextInt(max - min + 1) + min;
                                // replace swaps every copy of the matched text, so two identical
                                // ranges on one line get the same roll.
                                str = str.replace(pMatcher.group(0), num + "");
                                MythicCrucible.debug("-- Replacing number range " + pMatcher.group(0) + " with " + num);
                            }
                            str = str.replace("{lastrandom}", String.valueOf(num));
                        }
                        parsedLore.add(str);
                    }
                    im.setLore(parsedLore);
                    item.setItemMeta(im);
                    event.setCurrentItem(item);
                }
            }
        } catch (Exception e) {

        }

    }

    ////////////////////////////////////
    //// Inventory Update Listeners ////
    ////////////////////////////////////

    @EventHandler
    public void itemPickup(PlayerAttemptPickupItemEvent event) {
        // The key is the Mythic type read from the stack and is the id used to rebuild it below.
        final ItemStack item = event.getItem().getItemStack();
        final String key = MythicCrucible.core().getItemManager().getMythicTypeFromItem(item);

        // Don't bother updating items that don't need to be updated
        if (!shouldUpdate(item, key)) return;

        // The rebuilt stack keeps the old amount and replaces the entity's stack at the end of
        // this handler.
        final ItemStack newItem = MythicCrucible.core().getItemManager().getItemStack(key, item.getAmount());

        // Save the old bag item contents index if applicable
        if (getItem(item).isPresent() && getItem(item).get().getType() == CrucibleItemType.BAG && inventoryManager.hasItems(item) && getItem(item).get().getInventoryData().saveOnItemUpdate()) {
            // Bag contents are copied only for a Crucible BAG item that holds items and whose
            // inventory data asks to be saved on update.
            handleBagItemUpdate(item, newItem);
        }

        event.getItem().setItemStack(newItem);
    }

    /**
     * Runs for the slot the player switches to, so a stale item is refreshed as it is selected.
     */
    @EventHandler
    public void swapHandItems(PlayerItemHeldEvent event) {
        final ItemStack item = event.getPlayer().getInventory().getItem(event.getNewSlot());
        final MythicCrucible plugin = this.plugin;
        final String key = MythicCrucible.core().getItemManager().getMythicTypeFromItem(item);

        // Don't bother updating items that don't need to be updated
        if (!shouldUpdate(item, key)) return;

        final ItemStack newItem = MythicCrucible.core().getItemManager().getItemStack(key, item.getAmount());

        // Save the old bag item contents index if applicable
        if (getItem(item).isPresent() && getItem(item).get().getType() == CrucibleItemType.BAG && inventoryManager.hasItems(item) && getItem(item).get().getInventoryData().saveOnItemUpdate()) {
            handleBagItemUpdate(item, newItem);
        }

        // The new stack is written back into the same slot the held-item event named.
        event.getPlayer().getInventory().setItem(event.getNewSlot(), newItem);
    }

    /**
     * Returns false for null or air, for stacks the core does not see as Mythic items, and for MMO
     * items.
     */
    public boolean shouldUpdate(final ItemStack item, final String key) {
        // Don't bother updating if the item is null or air
        if (item == null || item.getType() == Material.AIR)
            return false;

        if ((!MythicCrucible.core().getItemManager().isMythicItem(item)))
            return false;

        // We don't deal with MMOItems, so return
        if (MythicCrucible.core().getItemManager().isMMOItem(item)) return false;

        // With item updating on, a stack is rebuilt only when its stored version differs from the
        // definition's version. For example, 3 against 4 returns true. When the definition cannot
        // be found, it returns false.
        if (ConfigExecutor.updateItems) {
            MythicCrucible plugin = this.plugin;
            final Optional<MythicItem> miMaybe = MythicCrucible.core().getItemManager().getItem(key);
            if ((miMaybe.isEmpty())) return false;
            MythicItem mi = miMaybe.get();
            MythicCrucible crucible = this.plugin;
            int cur = MythicCrucible.core().getItemManager().getItemVersion(item);
            int intended = mi.getItemVersion();
            if (cur != intended)
                return true;

            return false;
        }

        // When ConfigExecutor.updateItems is off, every stack that passes the first checks returns
        // true.
        return true;
    }

    /**
     * Clears the anvil result when either input has anvil use disabled.
     */
    @EventHandler
    public void preventAnvil(PrepareAnvilEvent event) {
        ItemStack item1 = event.getInventory().getItem(0);
        ItemStack item2 = event.getInventory().getItem(1);
        // An empty slot is replaced by a plain stick, so the disabled check is never given null.
        if (item1 == null) item1 = ItemFactory.of(Material.STICK).build();
        if (item2 == null) item2 = ItemFactory.of(Material.STICK).build();
        if (MythicBukkit.inst().getItemManager().getAnvilDisabled(item1) || MythicBukkit.inst().getItemManager().getAnvilDisabled(item2)) {
            event.setResult(null);
        }
    }

    /**
     * Cancels enchanting table offers for items that have enchanting disabled.
     */
    @EventHandler
    public void preventEnchanting(PrepareItemEnchantEvent event) {
        if (MythicBukkit.inst().getItemManager().getEnchantingDisabled(event.getItem())) {
            event.setCancelled(true);
        }
    }


    /**
     * Copies the MYTHIC_BAG compound from the old stack into the new one, so a bag keeps its
     * contents across an item update.
     */
    private void handleBagItemUpdate(ItemStack oldItem, ItemStack newItem) {
        // Returns early only when both stacks are null.
        if (oldItem == null && newItem == null) return;

        // The new item's meta is taken from the tagged copy that setNBTData returns.
        CompoundTag compoundTag = NBTUtils.getNBTData(oldItem).getCompound("MYTHIC_BAG");
        newItem.setItemMeta(NBTUtils.setNBTData(newItem, "MYTHIC_BAG", compoundTag).getItemMeta());
    }
}
