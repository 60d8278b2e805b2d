/*
 * Wraps each MythicMobs item in a CrucibleItem, keeps three lookups to find that wrapper again,
 * and enforces the wrappers' flags through Bukkit interaction, inventory, drop, anvil, crafting,
 * smithing and enchanting events. load calls loadItems, which clears the lookups, registers every
 * MythicMobs item and then runs queued second-pass tasks; a subscription to
 * MythicMobItemGenerateEvent then hands each generated item to its wrapper. Stacks are resolved to
 * wrappers by their MythicMobs type id first and, when the legacy option is on, by material plus
 * display name. Per-thread state makes generation events for an item still being wrapped, and
 * nested diagnostics, return early.
 */
package io.lumine.mythiccrucible.items;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicMobItemGenerateEvent;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.items.ItemFactory;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythic.bukkit.utils.text.Text;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.config.IOLoader;
import io.lumine.mythic.core.constants.ItemKeys;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.compat.NexoSupport;
import io.lumine.mythiccrucible.items.armor.CustomArmorManager;
import io.lumine.mythiccrucible.items.augments.AugmentManager;
import io.lumine.mythiccrucible.items.bags.BagManager;
import io.lumine.mythiccrucible.items.blocks.CustomBlockManager;
import io.lumine.mythiccrucible.items.bows.InfiniteBowListener;
import io.lumine.mythiccrucible.items.durability.DurabilityListener;
import io.lumine.mythiccrucible.items.equippables.CustomEquippablesManager;
import io.lumine.mythiccrucible.items.furniture.FurnitureManager;
import io.lumine.mythiccrucible.items.hats.HatManager;
import io.lumine.mythiccrucible.items.lore.LoreTemplateManager;
import io.lumine.mythiccrucible.items.menus.functions.buttons.ArmorSlotFunction;
import io.lumine.mythiccrucible.items.menus.functions.buttons.CustomEquippableFunction;
import io.lumine.mythiccrucible.items.recipes.RecipeManager;
import io.lumine.mythiccrucible.items.sets.EquipmentSetManager;
import io.lumine.mythiccrucible.items.updating.ItemUpdateManager;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemManager extends ReloadableModule<MythicCrucible> implements Listener, Terminable {
    /**
     * Matches text such as "Ammunition 12 / 30", capturing the two counts (12 and 30) as groups
     * one and two; each separator must be exactly one space.
     */
    public static final Pattern AmmunitionRegex = Pattern.compile("Ammunition[ ](\\d+)[ ]/[ ](\\d+)");
    /**
     * Matches a brace range such as "{3-7}" with groups "3" and "7"; either side may be empty, so
     * "{-}" also matches with two empty groups.
     */
    public static final Pattern LoreRanges = Pattern.compile("\\{([0-9]*)-([0-9]*)\\}");

    /**
     * Three views of the same wrappers: by MythicItem, by internal name, and by the key
     * MATERIAL_displayname used for legacy name matching. They are concurrent maps, so a lookup
     * with a null key throws NullPointerException instead of returning empty.
     */
    private Map<MythicItem, CrucibleItem> itemsByObj = Maps.newConcurrentMap();
    private Map<String, CrucibleItem> itemsById = Maps.newConcurrentMap();
    private Map<String, CrucibleItem> itemsByDisplay = Maps.newConcurrentMap();
    private IOLoader<MythicCrucible> itemLoader;

    private List<File> itemFiles;

    private List<IOLoader<MythicCrucible>> itemList;

    /**
     * Tasks queued with queueSecondPass; loadItems runs them once, after every item has been
     * registered, and then empties the list.
     */
    private List<Runnable> secondPass = Lists.newArrayList();
    /**
     * False from the start of loadItems until markLoadComplete is called; volatile so the
     * generation-event handler sees the latest value from any thread. While false, generated items
     * with no wrapper are not diagnosed.
     */
    private volatile boolean loadComplete = false;

    
    /**
     * Feature managers, each given this manager and the plugin in the constructor; Lombok
     * generates a getter for each annotated field.
     */
    private final @Getter LoreTemplateManager loreTemplateManager;
    private final @Getter CustomArmorManager customArmorManager;
    private final @Getter CustomBlockManager customBlockManager;
    private final @Getter CustomEquippablesManager customEquippablesManager;
    private final @Getter FurnitureManager furnitureManager;
    private final @Getter HatManager hatManager;

    private final @Getter AugmentManager augmentationManager;
    private final @Getter EquipmentSetManager equipmentSetManager;
    
    private @Getter RecipeManager recipeManager;
    private final @Getter ItemUpdateManager itemUpdateManager;
    private final @Getter SoulboundManager soulboundManager;
    private final @Getter DurabilityListener durabilityListener;
    private final @Getter BagManager bagManager;
    private final @Getter InfiniteBowListener infiniteBowListener;

    /**
     * Per-thread set of MythicItems whose wrapper registerItem is building; a generation event for
     * one of them is ignored, so it is neither looked up nor diagnosed before registration
     * finishes.
     */
    private static final ThreadLocal<Set<MythicItem>> CONSTRUCTING = ThreadLocal.withInitial(HashSet::new);
    /**
     * Per-thread flag held while diagnoseWrapFailure rebuilds a wrapper, so any nested call on
     * that thread returns at once instead of recursing.
     */
    private static final ThreadLocal<Boolean> DIAGNOSING_WRAP = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Non-strict parser with the standard tag set, used by toComponent; non-strict mode accepts
     * tags that are never closed instead of failing.
     */
    private static final MiniMessage miniMessage = MiniMessage.builder()
            .strict(false)
            .tags(StandardTags.defaults())
            .build();
    /**
     * Each sub-manager receives this instance and the plugin; the recipe manager is created last,
     * after the "armor", "equippable" and "custom_equippable" menu button functions are registered
     * with MythicBukkit's menu manager.
     */
    public ItemManager(MythicCrucible plugin) {
        super(plugin, false);
        loreTemplateManager = new LoreTemplateManager(this, plugin);
        customArmorManager = new CustomArmorManager(this, plugin);
        customBlockManager = new CustomBlockManager(this, plugin);
        customEquippablesManager = new CustomEquippablesManager(this, plugin);
        furnitureManager = new FurnitureManager(this, plugin);

        augmentationManager = new AugmentManager(this, plugin);
        equipmentSetManager = new EquipmentSetManager(this, plugin);
        hatManager = new HatManager(this, plugin);

        itemUpdateManager = new ItemUpdateManager(this, plugin);
        soulboundManager = new SoulboundManager(this, plugin);
        durabilityListener = new DurabilityListener(this, plugin);
        bagManager = new BagManager(this, plugin);
        infiniteBowListener = new InfiniteBowListener(this, plugin);

        registerCustomMenuFunctions();
        recipeManager = new RecipeManager(this, plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // calculateTypes runs only after registration has filled the maps; the logged count is the
        // number of distinct internal names.
        loadItems();
        customBlockManager.calculateTypes();
        Log.info("Loaded " + itemsById.size() + " items.");

        // Bound to this module with bindWith, so the subscription closes with it. An item still
        // under construction on this thread is skipped, a registered one gets its wrapper's data
        // applied, and an unknown one is diagnosed only once loading has been marked complete.
        Events.subscribe(MythicMobItemGenerateEvent.class).handler(event -> {
            if (CONSTRUCTING.get().contains(event.getItem())) {
                return;
            }
            getItem(event.getItem()).ifPresentOrElse(
                    ci -> ci.applyData(event),
                    () -> {
                        if (!loadComplete) {
                            // Items are not fully loaded yet
                            return;
                        }
                        diagnoseWrapFailure(event.getItem());
                    }
            );
        }).bindWith(this);

        // CrafterCraftEvent is subscribed here rather than through an @EventHandler annotation, so
        // its handler is registered only on 1.21.8 or later servers.
        if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_8)) {
            Events.subscribe(CrafterCraftEvent.class).handler(this::preventCrafting).bindWith(this);
        }
    }

    /**
     * Only the recipe manager is released; the item maps stay filled until the next loadItems
     * clears them.
     */
    public void unload() {
        // The items' recipes are registered again by the next load.
        recipeManager.unload();
    }

    /**
     * Tasks added here run at the end of the next loadItems call, in the order they were added.
     */
    public void queueSecondPass(Runnable r) {
        secondPass.add(r);
    }

    /**
     * Rebuilds the lookups from MythicMobs' current item list. The completion flag is cleared
     * first so generation events during the rebuild are not diagnosed; markLoadComplete must be
     * called afterwards to turn diagnosis back on.
     */
    public void loadItems() {
        loadComplete = false;
        // Clearing all three maps makes registerItem build a fresh wrapper for every item instead
        // of returning one from the previous load.
        itemsByObj.clear();
        itemsById.clear();
        itemsByDisplay.clear();
        MythicCrucible plugin = (MythicCrucible) this.plugin;

        for (MythicItem item : MythicCrucible.core().getItemManager().getItems()) {
            registerItem(item);
        }
        
        // Runs after the loop so queued tasks can look up any item registered in this pass; the
        // list is emptied so the same tasks do not run again on the next load.
        secondPass.forEach(runnable -> runnable.run());
        secondPass.clear();

        // Triggered only after Crucible's own queued tasks have run.
        MythicBukkit.inst().getClock().runSecondPass();

        Log.info("Attached traits to items.");
    }

    /**
     * Enables diagnosis of generated items that have no wrapper.
     */
    public void markLoadComplete() {
        loadComplete = true;
    }

    /**
     * Disables that diagnosis until markLoadComplete is called again.
     */
    public void markLoadIncomplete() {
        loadComplete = false;
    }

    private void registerCustomMenuFunctions() {
        MythicBukkit.inst().getMenuManager().registerCustomButtonFunction(
                new String[]{"armor"},
                ArmorSlotFunction::new
        );
        MythicBukkit.inst().getMenuManager().registerCustomButtonFunction(
                new String[]{"equippable", "custom_equippable"},
                CustomEquippableFunction::new
        );
    }
    
    /**
     * Returns the wrapper registered under this MythicItem key, or empty if there is none.
     */
    public Optional<CrucibleItem> getItem(MythicItem item) {
        if (itemsByObj.containsKey(item)) {
            return Optional.of(itemsByObj.get(item));
        }
        return Optional.empty();
    }

    /**
     * Exact, case-sensitive lookup by internal name; a null name throws because the map rejects
     * null keys.
     */
    public Optional<CrucibleItem> getItem(String item) {
        if (itemsById.containsKey(item)) {
            return Optional.of(itemsById.get(item));
        }
        return Optional.empty();
    }

    /**
     * Returns the existing wrapper when this object or its internal name is already known,
     * otherwise builds one. The item sits in CONSTRUCTING for the whole build and is removed in
     * finally even on failure. Any Throwable from construction is logged and yields empty, leaving
     * the item absent from all three maps.
     */
    private Optional<CrucibleItem> registerItem(MythicItem item) {
        if (itemsByObj.containsKey(item)) {
            return Optional.of(itemsByObj.get(item));
        }
        CrucibleItem existingById = itemsById.get(item.getInternalName());
        // Another MythicItem with the same internal name was registered first: this one is aliased
        // to that wrapper and no new wrapper is built.
        if (existingById != null) {
            itemsByObj.putIfAbsent(item, existingById);
            return Optional.of(existingById);
        }

        String name = item.getDisplayName();

        // Strips the two-character legacy white colour code, e.g. "§fBlade" becomes "Blade", so
        // the display key uses the bare name.
        if (name != null && name.startsWith("" + ChatColor.WHITE)) {
            name = name.substring(2);
        }

        Set<MythicItem> constructing = CONSTRUCTING.get();
        constructing.add(item);

        try {
            CrucibleItem crucibleItem = new CrucibleItem(this, item);
            // putIfAbsent keeps whichever wrapper claimed the internal name first; if one appeared
            // while this one was being built, the new one is dropped and the earlier one is
            // aliased and returned.
            CrucibleItem previousById = itemsById.putIfAbsent(item.getInternalName(), crucibleItem);
            CrucibleItem registeredItem = previousById != null ? previousById : crucibleItem;
            itemsByObj.putIfAbsent(item, registeredItem);
            // The display key is upper-case material, underscore, name: DIAMOND_SWORD and "Blade"
            // give "DIAMOND_SWORD_Blade", and a null name gives "DIAMOND_SWORD_null". Items
            // without a material get no display key.
            if (item.getMaterial() != null) {
                String material = item.getMaterial().toString().toUpperCase();
                String lookup = material + "_" + name;
                itemsByDisplay.putIfAbsent(lookup, registeredItem);
            }
            return Optional.of(registeredItem);
        } catch (Throwable ex) {
            MythicLogger.error("Failed to load Crucible skills for MythicItem " + item.getInternalName());
            ex.printStackTrace();
            return Optional.empty();
        } finally {
            constructing.remove(item);
        }
    }

    /**
     * Logs identifying details, then builds a throwaway CrucibleItem only so that its exception is
     * printed with a stack trace; a wrapper built here is never registered. The flag is reset in
     * finally so later diagnoses on this thread still run.
     */
    private void diagnoseWrapFailure(MythicItem item) {
        if (DIAGNOSING_WRAP.get()) {
            return;
        }
        Log.warn("Failed to wrap item after generation: " + wrapItemFailureContext(item));
        DIAGNOSING_WRAP.set(Boolean.TRUE);
        try {
            new CrucibleItem(this, item);
        } catch (Throwable ex) {
            MythicLogger.error("Wrap failure source for MythicItem " + item.getInternalName());
            ex.printStackTrace();
        } finally {
            DIAGNOSING_WRAP.set(Boolean.FALSE);
        }
    }

    /**
     * MythicMobs' type id on the stack decides first: when one is present only the id map is
     * consulted, and a MythicMobs item with no Crucible wrapper returns empty without trying name
     * matching.
     */
    public Optional<CrucibleItem> getItem(ItemStack item) {
        String mythicItemType = MythicBukkit.inst().getItemManager().getMythicTypeFromItem(item);

        if (mythicItemType != null) {
            CrucibleItem artifact = (CrucibleItem) itemsById.getOrDefault(mythicItemType, null);

            return Optional.ofNullable(artifact);
        }

        // Legacy fallback, only when enabled in the configuration: the key is the stack's material
        // plus its full display name, so a DIAMOND_SWORD named "Blade" is looked up as
        // "DIAMOND_SWORD_Blade".
        if (((MythicCrucible) this.plugin).getConfiguration().getUseLegacyNameMatching() && item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            String lookup = item.getType().toString() + "_" + item.getItemMeta().getDisplayName();
            if (itemsByDisplay.containsKey(lookup)) {
                return Optional.of(itemsByDisplay.get(lookup));
            }
        }
        return Optional.empty();
    }

    /**
     * Live view of the id map's values, so its contents change with the next loadItems.
     */
    public Collection<CrucibleItem> getItems() {
        return itemsById.values();
    }

    public Collection<String> getItemNames() {
        return itemsById.keySet();
    }

    /**
     * Same as upgrading with an amount of 1.
     */
    public boolean upgradeItem(ItemStack item, Player player) {
        return upgradeItem(item, player, 1);
    }

    /**
     * Null or empty stacks return false silently; a stack with no Crucible wrapper, or whose
     * wrapper reports failure, tells the player it cannot be upgraded. The edited meta is written
     * back before the result is checked, so changes made to it are kept even when the upgrade
     * fails. On success the lore is regenerated with drop metadata whose caster and trigger are
     * the player.
     */
    public boolean upgradeItem(ItemStack item, Player player, int amount) {
        if (item == null || item.isEmpty()) return false;
        Optional<CrucibleItem> maybeItem = getItem(item);
        if (maybeItem.isEmpty()) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>This item cannot be upgraded!"));
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        boolean result = maybeItem.get().upgradeItem(meta, amount);

        item.setItemMeta(meta);

        if (!result){
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>This item cannot be upgraded!"));
            return false;
        }
        AbstractPlayer aPlayer = BukkitAdapter.adapt(player);
        SkillCaster caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
        DropMetadataImpl dropMeta = new DropMetadataImpl(caster, aPlayer);
        maybeItem.get().generateLore(dropMeta, item);

        return true;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractBlock(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return; // Only care about this when clicking a block

        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        // Only the block's use is denied; the item-in-hand result is left unchanged, so the item's
        // own right-click use can still happen.
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (pdc.has(ItemDataKeys.PREVENT_BLOCK_INTERACTION, PersistentDataType.BYTE)) {
            event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    // Cancel placing any vanilla block items if they aren't flagged as placeable
    @EventHandler
    private void onBlockPlace(BlockPlaceEvent event) {
        ItemStack itemStack = event.getItemInHand();
        // Only stacks resolved to a Crucible item are checked, and only when their material is a
        // block; every other stack places normally.
        boolean isBlock = itemStack.getType().isBlock();

        getItem(itemStack).ifPresent(cItem -> {
            if (isBlock && !cItem.isPlaceable()) {
                event.setBuild(false);
            }
        });
    }


    // if the item is marked with destroy and its interacting with an item frame, destroy it on the item frame.
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Only item frames count. Destroy empties the held stack in place and cancels;
        // preventDropping also cancels, which keeps the held item out of the frame.
        if (event.getRightClicked()
                .getType()
                == EntityType.ITEM_FRAME) {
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

    // if the item has destroy and it has been clicked.
    @EventHandler
    public void onItemClickDestroy(InventoryClickEvent event) {
        // The cursor stack is checked first, and a destroy item there is replaced with air through
        // the event.
        ItemStack itemStack = event.getCursor();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            getItem(itemStack).ifPresent(crucibleItem -> {
                if (crucibleItem.isDestroy())
                    event.setCursor(new ItemStack(Material.AIR));
            });
        }

        if (event.getSlot() == -1) { // clicked outside of any inventory slot
            return;
        }

        // Then the stack in the clicked slot.
        itemStack = event.getCurrentItem();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            getItem(itemStack).ifPresent(crucibleItem -> {
                if (crucibleItem.isDestroy())
                    event.setCurrentItem(new ItemStack(Material.AIR));
            });
        }

        if (event.getAction() == InventoryAction.HOTBAR_SWAP || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) { // also check the hotbar item being swapped in
            // -1 means the click was not a number-key press, so there is no hotbar slot to check.
            int button = event.getHotbarButton();
            if (button == -1) {
                return;
            }

            // The hotbar index refers to the view's bottom inventory, the player's own.
            itemStack = event.getView().getBottomInventory().getItem(button);
            if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
                getItem(itemStack).ifPresent(crucibleItem -> {
                    if (crucibleItem.isDestroy()) {
                        event.getView().getBottomInventory().setItem(button, new ItemStack(Material.AIR));
                    }
                });
            }
        }
    }

    // if the item is marked with permission or destroyOnDrop, remove it from the inventory if unable to use.
    @EventHandler
    public void onItemClick(InventoryClickEvent event) {
        // Clicks on the player's own inventory are ignored when the top inventory is the player's
        // or a crafting grid, so the checks below run for clicks with another container open or on
        // the top grid's slots.
        if (event.getClickedInventory() instanceof PlayerInventory && (
                event.getInventory() instanceof PlayerInventory || event.getInventory() instanceof CraftingInventory)) {
            return;
        }
        // Checks run in order destroy, permission, destroyOnDrop, preventDropping. The first two
        // turn the stack to air and stop; destroyOnDrop turns it to air but falls through, so
        // preventDropping can still cancel the click.
        ItemStack itemStack = event.getCursor();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> item = getItem(itemStack);
            if (item.isPresent()) {
                if (item.get().isDestroy()) {
                    itemStack.setType(Material.AIR);
                    itemStack.setAmount(0);
                    return;
                }
                if (item.get().getPermission().isPresent()) {
                    if (!event.getWhoClicked().hasPermission(item.get().getPermission().get())) {
                        itemStack.setType(Material.AIR);
                        return;
                    }
                }
                if (item.get().destroyOnDrop()) {
                    itemStack.setType(Material.AIR);
                }
                if (item.get().preventDropping()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // The clicked slot's stack goes through the same sequence of checks.
        itemStack = event.getCurrentItem();
        if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
            Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
            if (item.isPresent()) {
                if (item.get().isDestroy()) {
                    itemStack.setType(Material.AIR);
                    return;
                }
                if (item.get().getPermission().isPresent()) {
                    if (!event.getWhoClicked().hasPermission(item.get().getPermission().get())) {
                        itemStack.setType(Material.AIR);
                        return;
                    }
                }
                if (item.get().destroyOnDrop()) {
                    itemStack.setType(Material.AIR);
                }
                if (item.get().preventDropping()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
        
        // For number-key swaps the hotbar stack is checked for permission, destroyOnDrop and
        // preventDropping; destroy there is handled by onItemClickDestroy.
        if (event.getAction() == InventoryAction.HOTBAR_SWAP || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) { // also check the hotbar item being swapped in
            if (event.getHotbarButton() == -1) {
                return;
            }
            itemStack = event.getView().getBottomInventory().getItem(event.getHotbarButton());
            if (itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().getDisplayName() != null) {
                Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(itemStack);
                if (item.isPresent()) {
                    if (item.get().getPermission().isPresent()) {
                        if (!event.getWhoClicked().hasPermission(item.get().getPermission().get())) {
                            itemStack.setType(Material.AIR);
                            return;
                        }
                    }
                    if (item.get().destroyOnDrop()) {
                        itemStack.setType(Material.AIR);
                        itemStack.setAmount(0);
                    }
                    if (item.get().preventDropping()) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }
    }

    // If the player drops a permission locked item, revoke them from dropping It
    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        // Only dropped stacks with meta and a display name are resolved.
        if (event.getItemDrop()
                .getItemStack()
                .getItemMeta() != null
                && event.getItemDrop()
                .getItemStack()
                .getItemMeta()
                .getDisplayName() != null) {
            Optional<CrucibleItem> item = MythicCrucible.inst().getItemManager().getItem(event.getItemDrop()
                    .getItemStack());
            if (item.isPresent()) {
                // A player lacking the item's permission: the stack is turned to air and the drop
                // is cancelled.
                if (item.get().getPermission().isPresent()) {
                    if (!event.getPlayer().hasPermission(item.get().getPermission().get())) {
                        event.getItemDrop()
                                .getItemStack()
                                .setType(Material.AIR);

                        event.setCancelled(true);
                        return;
                    }
                }
                // destroy and destroyOnDrop let the drop go ahead but remove the dropped entity,
                // so the item leaves the inventory and disappears; otherwise preventDropping
                // cancels the drop.
                if (item.get().isDestroy() || item.get().destroyOnDrop()) {
                    event.getItemDrop()
                            .remove();
                } else if (item.get().preventDropping()) {
                    event.setCancelled(true);
                    return;
                }
                // Reached whenever the drop is allowed, including destroyed drops, so the player's
                // profile re-parses weapons after each one.
                MythicCrucible.inst().getProfileManager().getPlayerProfile(event.getPlayer()).parseWeapons();
            }

        }
    }

    // Revoke access to using a weapon in any armor stand interaction.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractArmorStand(PlayerArmorStandManipulateEvent event) {
        // HIGHEST priority runs after lower-priority handlers. Destroy empties the held stack and
        // cancels; preventDropping cancels so the item is not handed to the stand.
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
     * True only when the stack has meta carrying the PREVENT_ENCHANTING key, whatever type its
     * value is stored as.
     */
    public boolean getEnchantingDisabled(ItemStack item) {
        return item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(ItemKeys.PREVENT_ENCHANTING);
    }

    /**
     * True only when the first stack carries PREVENT_REPAIRING_WITH and the second is neither air
     * nor an enchanted book: a flagged sword with an iron ingot gives true, with an enchanted book
     * or an empty slot false.
     */
    public boolean getAnvilDisabled(ItemStack item, ItemStack item2) {
        if (item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(ItemKeys.PREVENT_REPAIRING_WITH)) {
            if (item2.getType() != Material.AIR && item2.getType() != Material.ENCHANTED_BOOK) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean getCraftingDisabled(ItemStack item) {
        return item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(ItemKeys.PREVENT_CRAFTING_WITH);
    }

    public boolean getSmithingDisabled(ItemStack item) {
        return item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(ItemKeys.PREVENT_SMITHING_WITH);
    }

    @EventHandler
    public void preventAnvil(PrepareAnvilEvent event) {
        ItemStack item1 = event.getInventory().getItem(0);
        ItemStack item2 = event.getInventory().getItem(1);

        // Empty slots become air stacks so getAnvilDisabled never sees null; both orders are
        // tested so the flag blocks the result whichever slot the flagged item is in.
        if (item1 == null) {item1 = ItemFactory.of(Material.AIR).build();}
        if (item2 == null) {item2 = ItemFactory.of(Material.AIR).build();}

        if (getAnvilDisabled(item1, item2) || getAnvilDisabled(item2, item1)) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void preventCrafting(PrepareItemCraftEvent event) {
        // Any flagged, non-air ingredient in the grid clears the result; the loop does not stop at
        // the first match, which only repeats the same clear.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (item != null && !item.getType().isAir() && getCraftingDisabled(item)) event.getInventory().setResult(null);
        }
    }

    /**
     * Not annotated; subscribed in load on supported versions. Reads the crafter's inventory
     * through its block state and, if any ingredient is flagged, both cancels the craft and clears
     * its result.
     */
    public void preventCrafting(CrafterCraftEvent event) {
        Container block = (Container) event.getBlock().getState();
        Inventory inv = block.getInventory();
        for (ItemStack item : inv.getContents()) {
            if (item != null && !item.getType().isAir() && getCraftingDisabled(item)) {
                event.setCancelled(true);
                event.setResult(null);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void preventSmithing(PrepareSmithingEvent event) {
        ItemStack item0 = event.getInventory().getItem(0);
        ItemStack item1 = event.getInventory().getItem(1);
        ItemStack item2 = event.getInventory().getItem(2);
        
        // Empty input slots become plain stick stacks, which have no meta and so never count as
        // flagged, keeping getSmithingDisabled away from null.
        if (item0 == null) {item0 = ItemFactory.of(Material.STICK).build();}
        if (item1 == null) {item1 = ItemFactory.of(Material.STICK).build();}
        if (item2 == null) {item2 = ItemFactory.of(Material.STICK).build();}

        if (getSmithingDisabled(item0) || getSmithingDisabled(item1) || getSmithingDisabled(item2)) {
            event.setResult(null);
        }
    }

    @EventHandler
    public void preventEnchanting(PrepareItemEnchantEvent event) {
        // Decides through MythicBukkit's item manager check rather than getEnchantingDisabled in
        // this class; a positive answer cancels the enchanting preview.
        if (MythicBukkit.inst().getItemManager().getEnchantingDisabled(event.getItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * Builds a display component from text with legacy colour codes and MiniMessage tags. With
     * Nexo enabled the converted text goes to NexoSupport and is returned as is, without the
     * italic step. Otherwise only the root style is inspected: "<gold>Blade" has italic unset
     * there, so it is forced off, while inner parts that set italic keep it.
     */
    public static Component toComponent(String line) {
        // Convert legacy color codes
        line = Text.replaceLegacy(line);
        // Apply nexo, if enabled
        if (Bukkit.getPluginManager().isPluginEnabled("Nexo")) {
            return NexoSupport.parse(line);
        }

        Component component = miniMessage.deserialize(line);
        if (component.decorations().get(TextDecoration.ITALIC) == TextDecoration.State.NOT_SET) {
            component = component.decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE);
        }

        return component;
    }

    /**
     * Builds a one-line description for the warning log, e.g. "id=Blade, pack=none,
     * material=DIAMOND_SWORD, cmd=0, display=Blade". A null item gives "item=null"; any Throwable
     * while reading the pack name is swallowed, leaving "none".
     */
    private static String wrapItemFailureContext(MythicItem item) {
        if (item == null) {
            return "item=null";
        }
        String internalName = item.getInternalName();
        String displayName = item.getDisplayName();
        Material material = item.getMaterial();
        int cmd = item.getCustomModelData();
        String packName = "none";
        try {
            if (item.getPack() != null) {
                packName = item.getPack().getName();
            }
        } catch (Throwable ignored) {
        }
        return "id=" + internalName
                + ", pack=" + packName
                + ", material=" + material
                + ", cmd=" + cmd
                + ", display=" + displayName;
    }
}
