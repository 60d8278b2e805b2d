/*
 * Turns Bukkit and Paper gameplay events into MythicCrucible skill triggers for players. It works
 * in one of two ways: it asks the player's Profile to run skills for a trigger, or it builds a
 * TriggeredSkill from the mechanics of a single Crucible item found in the event. Listeners are
 * registered once in load, which the constructor calls; Paper-only events are added only on Paper
 * servers. Most handlers find the player and the relevant ItemStack, look it up through the
 * plugin's item manager, run the matching mechanics from an origin location, and cancel the Bukkit
 * event when the skill run reports cancellation. The inventory-click path also writes item, slot
 * and container details into skill variables through small shared helpers.
 */
package io.lumine.mythiccrucible.skills;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.adapters.BukkitTriggerMetadata;
import io.lumine.mythic.bukkit.events.MythicTriggerEvent;
import io.lumine.mythic.bukkit.events.PlayerActionPacketEvent;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorEquipEvent;
import io.lumine.mythic.bukkit.utils.plugin.PluginModule;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.TriggeredSkill;
import io.lumine.mythic.core.skills.variables.types.StringVariable;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.profiles.Profile;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.event.player.PlayerPickItemEvent;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Module whose only job is wiring event subscriptions to skill triggers. Every subscription is
 * bound to this module with bindWith, so the handlers share no mutable state of their own beyond
 * the plugin's profile and item managers.
 */
public class SkillEventListeners extends PluginModule<MythicCrucible> {

    /**
     * Main-hand materials that make isIncidentalRightClick return true, so a right-click with one
     * of them still fires USE but never the item's USE_PRIMARY skills. EnumSet keeps the
     * membership test a cheap bit lookup.
     */
    private static final Set<Material> USE_INTERCEPT_MATERIALS = EnumSet.of(
            Material.SHIELD, Material.BOW, Material.CROSSBOW, Material.TRIDENT,
            Material.FISHING_ROD, Material.SPYGLASS, Material.GOAT_HORN);

    /**
     * Calls load directly after the superclass constructor, so every listener is subscribed as
     * soon as the module is created rather than waiting for a later load call.
     */
    public SkillEventListeners(MythicCrucible plugin) {
        super(plugin, false);
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // The core listeners are always registered; the two optional groups below depend on the
        // server platform and on a compatibility hook being present.
        this.initSkillListeners();
        // The Paper-only listeners use classes from the com.destroystokyo.paper and io.papermc
        // packages, so they are subscribed only when the server reports itself as Paper.
        if (ServerVersion.isPaper()) {
            initPaperListeners();
        }
        if (MythicCrucible.core().getCompatibility().getAriKeys().isPresent()) {
            initAriKeysListeners();
        }
    }

    public void unload() {
    }

    /**
     * Looks up the Profile through the plugin's profile manager on each call; several handlers
     * call this more than once per event instead of caching the result.
     */
    private Profile getProfile(Player player) {
        return getPlugin().getProfileManager().getPlayerProfile(player);
    }

    /**
     * Subscribes every platform-neutral trigger. The priorities differ per event: interaction,
     * bow, consume, splash, projectile and fish handlers run at HIGHEST, and armor equip runs at
     * MONITOR, so those handlers see the state other plugins have left.
     */
    private void initSkillListeners() {
        Events.subscribe(MythicTriggerEvent.class).handler(this::onMythicTrigger).bindWith(this);
        Events.subscribe(PlayerJoinEvent.class).handler(this::onTriggerJoin).bindWith(this);
        Events.subscribe(PlayerRespawnEvent.class).handler(this::onTriggerRespawn).bindWith(this);
        // Death is handled at HIGH so the DEATH trigger can still cancel the event on Paper before
        // MONITOR listeners observe it.
        Events.subscribe(PlayerDeathEvent.class, EventPriority.HIGH).handler(this::onTriggerDeath).bindWith(this);
        // Combat runs at LOW and returns early on events that are already cancelled, so it only
        // ever adds a cancellation and never lifts one.
        Events.subscribe(EntityDamageByEntityEvent.class, EventPriority.LOW).handler(this::onTriggerCombat)
                .bindWith(this);
        Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGHEST).handler(this::onTriggerInteract)
                .bindWith(this);
        Events.subscribe(PlayerInteractAtEntityEvent.class, EventPriority.HIGHEST).handler(this::onTriggerInteractEntity)
                .bindWith(this);
        Events.subscribe(PlayerToggleSneakEvent.class).handler(this::onTriggerSneak).bindWith(this);
        Events.subscribe(EntityShootBowEvent.class, EventPriority.HIGHEST).handler(this::onTriggerBowShoot)
                .bindWith(this);
        Events.subscribe(PlayerItemConsumeEvent.class, EventPriority.HIGHEST).handler(this::onTriggerConsume)
                .bindWith(this);
        Events.subscribe(PotionSplashEvent.class, EventPriority.HIGHEST).handler(this::onTriggerPotionSplash)
                .bindWith(this);
        Events.subscribe(ProjectileHitEvent.class, EventPriority.HIGHEST).handler(this::onProjectileHit).bindWith(this);
        Events.subscribe(PlayerFishEvent.class, EventPriority.HIGHEST).handler(this::onTriggerFish).bindWith(this);
        Events.subscribe(EntityDeathEvent.class, EventPriority.HIGH).handler(this::onTriggerKill).bindWith(this);
        Events.subscribe(BlockPlaceEvent.class, EventPriority.HIGH).handler(this::onTriggerBlockPlace).bindWith(this);
        Events.subscribe(BlockBreakEvent.class, EventPriority.HIGH).handler(this::onTriggerBlockBreak).bindWith(this);
        Events.subscribe(EntityPickupItemEvent.class, EventPriority.HIGH).handler(this::onTriggerPickupItem)
                .bindWith(this);
        Events.subscribe(PlayerItemHeldEvent.class).handler(this::onTriggerItemHeld).bindWith(this);
        Events.subscribe(PlayerDropItemEvent.class).handler(this::onItemDrop).bindWith(this);
        Events.subscribe(InventoryClickEvent.class, EventPriority.HIGH).handler(this::onInventoryClick).bindWith(this);
        // Armor equip runs at MONITOR, yet onArmorEquip can still call setCancelled when an equip
        // condition fails.
        Events.subscribe(ArmorEquipEvent.class, EventPriority.MONITOR).handler(this::onArmorEquip).bindWith(this);
        Events.subscribe(PlayerSwapHandItemsEvent.class, EventPriority.HIGH).handler(this::onSwapHands).bindWith(this);
        // A durability loss on a Crucible item is classified in onItemBreaks as either ITEM_BREAK
        // or ITEM_DAMAGED before any skill runs.
        Events.subscribe(PlayerItemDamageEvent.class).handler(this::onItemBreaks).bindWith(this);

        // handleSubclasses lets subclasses of PlayerAnimationEvent reach this handler, and the
        // filter keeps only arm swings. The SWING trigger targets the player's own entity, and a
        // cancelling skill cancels the animation event.
        Events.subscribe(PlayerAnimationEvent.class, EventPriority.HIGH).handleSubclasses().filter(e -> e.getAnimationType() == PlayerAnimationType.ARM_SWING).handler(event -> {
            var profile = getProfile(event.getPlayer());
            var cancelled = profile.runSkills(SkillTriggers.SWING, profile.getEntity());
            if (cancelled) {
                event.setCancelled(true);
            }
        }).bindWith(this);

        // Block damage start and abort are paired so items can react to a player beginning and
        // giving up on mining a block.
        Events.subscribe(BlockDamageEvent.class).handler(this::onBlockDamage).bindWith(this);
        Events.subscribe(BlockDamageAbortEvent.class).handler(this::onBlockAbortDamage).bindWith(this);
        // Enabling the packet-level player action event can throw on an unsupported server. In
        // that case the stack trace is printed, the PlayerActionPacketEvent subscription on the
        // next line is skipped, and every listener registered above stays active.
        try {
            MythicBukkit.inst().getVolatileCodeHandler().getPacketHandler().enablePlayerActionEvent();
            Events.subscribe(PlayerActionPacketEvent.class).handler(this::onPlayerActionPacket).bindWith(this);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Paper-only triggers: jumping, picking a block with the pick key, and throwing a trident.
     */
    private void initPaperListeners() {
        Events.subscribe(PlayerJumpEvent.class)
                .handler(event -> getProfile(event.getPlayer())
                        .runSkills(SkillTriggers.JUMP, BukkitAdapter.adapt(event.getPlayer())))
                .bindWith(this);
        // The pick-item handler runs at MONITOR and filters out cancelled events, so it only
        // reacts to picks that will actually change the held item.
        Events.subscribe(PlayerPickItemEvent.class, EventPriority.MONITOR)
                .handleSubclasses()
                .filter(e -> !e.isCancelled())
                .handler(this::onPickItem).bindWith(this);
        // Only trident launches are handled; every other projectile launched by a player falls
        // through without any work.
        Events.subscribe(PlayerLaunchProjectileEvent.class).handler(event -> {
            var projectile = event.getProjectile();
            if (projectile instanceof Trident tridentEntity) {
                var caster = getProfile(event.getPlayer());
                ItemStack heldItem;

                // The main hand is checked before the off hand, so when both hands hold tridents
                // the main-hand stack supplies the Crucible item. If neither hand holds a trident
                // the handler returns without touching the projectile.
                if (event.getPlayer().getInventory().getItemInMainHand().getType() == Material.TRIDENT) {
                    heldItem = event.getPlayer().getInventory().getItemInMainHand();
                } else if (event.getPlayer().getInventory().getItemInOffHand().getType() == Material.TRIDENT) {
                    heldItem = event.getPlayer().getInventory().getItemInOffHand();
                } else
                    return;

                // The origin is taken from the caster's location at launch time, before the custom
                // projectile settings are applied to the trident entity.
                getPlugin().getItemManager().getItem(heldItem).ifPresent(item -> {
                    var origin = caster.getLocation();
                    // The second argument is true when the held trident carries any enchantment at
                    // all; the number and kind of enchantments are not considered.
                    if (item.getCustomTridentProjectile() != null)
                        item.getCustomTridentProjectile().applyToTrident(tridentEntity, !heldItem.getEnchantments().isEmpty());

                    // PROJECTILE_THROW mechanics run once per throw, and a cancelling mechanic
                    // cancels the whole launch event.
                    item.getSkills(SkillTriggers.PROJECTILE_THROW).ifPresent(mechanics -> {
                        var ts = new TriggeredSkill(
                                SkillTriggers.PROJECTILE_THROW,
                                caster.getPlayerData(),
                                origin,
                                null,
                                mechanics,
                                true
                        );
                        if (ts.getCancelled())
                            event.setCancelled(true);
                    });
                    // One tick later, and off the main thread, the player's profile re-parses its
                    // weapons, after the launch event has finished processing.
                    Schedulers.async().runLater(() -> getProfile(event.getPlayer()).parseWeapons(), 1);
                });


            }

        }).bindWith(this);

    }

    private void initAriKeysListeners() {
    }

    /**
     * Forwards a Mythic trigger event into this plugin's profile system. Casters whose Bukkit
     * entity is not a Player are ignored.
     */
    private void onMythicTrigger(MythicTriggerEvent event) {
        if (!(event.getSkillMetadata().getCaster().getEntity().getBukkitEntity() instanceof Player player))
            return;
        var profile = getProfile(player);
        var metaData = event.getSkillMetadata();

        // The event's parent trigger and its SkillMetadata are passed through unchanged, so the
        // profile's skills run with the same caster, target and variables as the original trigger.
        profile.runSkills(event.getParent(), metaData);
    }

    /**
     * SPAWN runs before JOIN, so skills bound to both triggers see the spawn effects first.
     * Neither result is used to cancel the join.
     */
    private void onTriggerJoin(PlayerJoinEvent event) {
        Profile profile = getProfile(event.getPlayer());
        profile.runSkills(SkillTriggers.SPAWN, BukkitAdapter.adapt(event.getPlayer()));
        profile.runSkills(SkillTriggers.JOIN, BukkitAdapter.adapt(event.getPlayer()));
    }

    /**
     * As with joining, SPAWN fires before RESPAWN, which lets a single SPAWN skill cover both
     * first join and every respawn.
     */
    private void onTriggerRespawn(PlayerRespawnEvent event) {
        Profile profile = getProfile(event.getPlayer());
        profile.runSkills(SkillTriggers.SPAWN, BukkitAdapter.adapt(event.getPlayer()));
        profile.runSkills(SkillTriggers.RESPAWN, BukkitAdapter.adapt(event.getPlayer()));
    }

    /**
     * Resolves who caused the death, runs KILLPLAYER for a player killer, and then runs DEATH for
     * the player who died. The killer passed to DEATH may be a non-player entity or null.
     */
    public void onTriggerDeath(PlayerDeathEvent event) {
        Player killed = event.getEntity();
        Entity killer = killed.getKiller();

        // When Bukkit records no player killer, the last damage cause is used instead, but only if
        // it was an entity-damage event that was not cancelled.
        if (killer == null) {
            EntityDamageEvent entityDamageEvent = event.getEntity().getLastDamageCause();
            if (entityDamageEvent != null && !entityDamageEvent.isCancelled() && entityDamageEvent instanceof EntityDamageByEntityEvent) {
                killer = ((EntityDamageByEntityEvent) entityDamageEvent).getDamager();
            }
        }
        // A projectile killer is replaced by its shooter when the shooter is a LivingEntity. For
        // example, an arrow fired by a skeleton becomes the skeleton, while a dispenser-fired
        // arrow stays the arrow itself.
        if (killer instanceof Projectile proj) {
            ProjectileSource ps = proj.getShooter();
            if (ps instanceof LivingEntity) {
                killer = (Entity) ps;
            }
        }

        // KILLPLAYER runs on the killer's profile with the dead player as the trigger entity; its
        // result never affects the death event.
        if (killer instanceof Player) {
            Player playerKiller = (Player) killer;
            Profile killerProfile = getProfile(playerKiller);
            killerProfile.runSkills(SkillTriggers.KILLPLAYER, BukkitAdapter.adapt(killed));
        }

        // DEATH runs for the victim even when no killer was found.
        Profile killedProfile = getProfile(killed);
        boolean cancel = killedProfile.runSkills(SkillTriggers.DEATH, BukkitAdapter.adapt(killer));

        // A cancel request from DEATH is applied only on Paper servers; on other platforms the
        // death always proceeds.
        if (cancel && ServerVersion.isPaper()) {
            event.setCancelled(true);
        }
    }

    /**
     * Suppresses damage dealt while holding a Crucible item flagged to cancel damage. The item is
     * always read from the damager's current main hand, so for projectile hits it is whatever the
     * shooter holds when the projectile lands, not the launcher.
     */
    private void onTriggerCombat(EntityDamageByEntityEvent event) {

        if (event.isCancelled()) {
            return;
        }

        // The damager is a player hitting directly or a player who shot the projectile; any other
        // source leaves it null and the handler returns.
        Player damager = null;
        if (event.getDamager() instanceof Player) {
            damager = (Player) event.getDamager();
        } else if (event.getDamager() instanceof Projectile proj) {
            if (proj.getShooter() instanceof Player) {
                damager = (Player) proj.getShooter();
            }
        }

        if (damager == null) {
            return;
        }

        ItemStack held = damager.getInventory().getItemInMainHand();
        Optional<CrucibleItem> maybeItem = getPlugin().getItemManager().getItem(held);
        if (maybeItem.isEmpty()) {
            return;
        }
        // Cancel the damage if the item asks for it, unless a damage skill is running

        if (maybeItem.get().isCancelDamage()) {
            // While the player's data reports that a damage skill is in use, the damage is allowed
            // through; otherwise the event is cancelled.
            if (!getProfile(damager).getPlayerData().isUsingDamageSkill()) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Runs the DAMAGED trigger for players hurt by anything other than an entity. The event's
     * trigger metadata is copied into the skill metadata through BukkitTriggerMetadata before the
     * skills run.
     */
    public void onTriggerDamaged(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            Profile profile = getProfile(player);

            // Damage caused by an entity is not handled here
            if (!(event instanceof EntityDamageByEntityEvent)) {
                // Origin is the player's location and the trigger entity is the player; a
                // cancelling skill cancels the damage.
                var cancelled = profile.runSkills(SkillTriggers.DAMAGED, BukkitAdapter.adapt(player.getLocation()),
                        BukkitAdapter.adapt(player), (meta) -> BukkitTriggerMetadata.apply(meta, event));

                if (cancelled) {
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Handles right-clicks only; left-click and physical actions pass through the switch
     * untouched. Spectators are ignored entirely.
     */
    private void onTriggerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Profile profile = getProfile(event.getPlayer());

        // The break at the end of the USE branch exits the switch, so RIGHTCLICK is reached only
        // when that branch is skipped, which happens when the main hand is empty or AIR or the
        // event belongs to the off hand.
        switch (event.getAction()) {
            case RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK -> {
                if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType() != Material.AIR
                        && event.getHand() == EquipmentSlot.HAND) { // Ensure no double-firing from off-hand
                    // USE runs on every qualifying main-hand right-click, including incidental
                    // ones, and can cancel the interaction.
                    var cancelUse = profile.runSkills(SkillTriggers.USE, profile.getEntity());
                    if (cancelUse) {
                        event.setCancelled(true);
                    }

                    // USE_PRIMARY runs only when the click is not incidental. For example,
                    // right-clicking air with a custom sword reaches it, while right-clicking a
                    // door with the same sword without sneaking does not.
                    if (!isIncidentalRightClick(event, player)) {
                        var mainHand = player.getInventory().getItemInMainHand();
                        getPlugin().getItemManager().getItem(mainHand).ifPresent(item -> {
                            item.getSkills(ItemSkillTriggers.USE_PRIMARY).ifPresent(mechanics -> {
                                var caster = getProfile(player);
                                var origin = caster.getLocation();
                                var ts = new TriggeredSkill(
                                        ItemSkillTriggers.USE_PRIMARY,
                                        caster.getPlayerData(),
                                        origin,
                                        null,
                                        mechanics,
                                        true
                                );
                                if (ts.getCancelled())
                                    event.setCancelled(true);
                            });
                        });
                    }
                    // Leaving here skips RIGHTCLICK, so one main-hand click never fires USE and
                    // RIGHTCLICK together.
                    break;
                }
                // Any exception thrown by RIGHTCLICK skills is printed, and the event is left as
                // it is.
                try {
                    // RIGHTCLICK targets the player's own entity and, like USE, can cancel the
                    // event.
                    var cancelRightClick = profile.runSkills(SkillTriggers.RIGHTCLICK, profile.getEntity());
                    if (cancelRightClick) {
                        event.setCancelled(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Decides whether a right-click is really a vanilla action such as eating, blocking, drawing a
     * bow, placing a block or opening a container. The checks are ordered from the main-hand item
     * to the clicked block, and the first match returns true.
     */
    private boolean isIncidentalRightClick(PlayerInteractEvent event, Player player) {
        var mainItem = player.getInventory().getItemInMainHand();
        var offItem = player.getInventory().getItemInOffHand();
        var mainType = mainItem.getType();
        // Any main-hand item carrying the consumable data component counts as incidental, whatever
        // its material.
        if (mainItem.hasData(DataComponentTypes.CONSUMABLE)) return true;
        if (USE_INTERCEPT_MATERIALS.contains(mainType)) return true;
        // A block-type main-hand item counts, with AIR excluded since AIR is itself a block
        // material.
        if (mainType.isBlock() && mainType != Material.AIR) return true;

        // The remaining checks apply only to block clicks; right-clicking air with a plain item
        // falls through to false.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            var clickedBlock = event.getClickedBlock();
            if (clickedBlock != null) {
                // Sneaking turns a click on an interactable block such as a chest into a
                // non-incidental one, so the item's USE_PRIMARY skills can fire while sneaking.
                if (clickedBlock.getType().isInteractable() && !player.isSneaking()) return true;
                // A block held in the off hand makes a block click incidental, since the off hand
                // may place that block.
                if (offItem != null && offItem.getType().isBlock() && offItem.getType() != Material.AIR) return true;
            }
        }

        return false;
    }

    /**
     * Runs INTERACT with the clicked entity as the trigger entity. A cancelling skill cancels the
     * interaction, and spectators are skipped.
     */
    private void onTriggerInteractEntity(PlayerInteractAtEntityEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Profile profile = getProfile(player);

        var cancelled = profile.runSkills(SkillTriggers.INTERACT, BukkitAdapter.adapt(event.getRightClicked()));
        if (cancelled) {
            event.setCancelled(true);
        }
    }

    /**
     * Picks CROUCH or UNCROUCH from the pre-toggle state, and a cancelling skill cancels the
     * toggle, leaving the player in the state they had.
     */
    private void onTriggerSneak(PlayerToggleSneakEvent event) {
        // isSneaking still holds the state from before the toggle
        if (!event.getPlayer().isSneaking()) {
            if (getProfile(event.getPlayer()).runSkills(SkillTriggers.CROUCH, BukkitAdapter.adapt(event.getPlayer()))) {
                event.setCancelled(true);
            }

        } else if (getProfile(event.getPlayer()).runSkills(SkillTriggers.UNCROUCH,
                BukkitAdapter.adapt(event.getPlayer()))) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs SHOOT for players firing a bow, exposing the shot's force and the bow's data to the
     * skills. When nothing cancels, it then copies the stored arrow damage onto the arrow.
     */
    private void onTriggerBowShoot(EntityShootBowEvent event) {
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            Profile caster = getProfile(player);
            var bowItem = event.getBow();

            // The metadata callback runs before the SHOOT skills execute, so every value set in it
            // is visible to them.
            boolean cancelled = caster.runSkills(SkillTriggers.SHOOT, BukkitAdapter.adapt(player.getLocation()),
                    BukkitAdapter.adapt(player), meta -> {
                        meta.getVariables().putFloat("bow-tension", event.getForce());

                        // The bow's enchantment map is attached as metadata, not as a variable, so
                        // skills reach it through metadata lookups.
                        meta.setMetadata("bow-enchantments", bowItem.getEnchantments());

                        // The bow's persistent data may store an ARROW_DAMAGE double. When it is
                        // present the arrow-damage variable takes that value; when it is absent
                        // the variable defaults to 2.
                        if (bowItem.hasItemMeta() && bowItem.getItemMeta().getPersistentDataContainer().has(ItemDataKeys.ARROW_DAMAGE)) {
                            var arrowDamageValue = bowItem.getItemMeta().getPersistentDataContainer().get(
                                    ItemDataKeys.ARROW_DAMAGE,
                                    PersistentDataType.DOUBLE
                            );

                            meta.getVariables().putDouble("arrow-damage", arrowDamageValue);
                        } else {
                            meta.getVariables().putDouble("arrow-damage", 2);
                        }

                        // On servers at or before 1.21.8 the power is the force divided by three,
                        // so a force of 3.0 becomes a power of 1.0. Later versions pass the force
                        // unchanged.
                        if (ServerVersion.isBeforeOrEq(MinecraftVersions.v1_21_8)) {
                            meta.setPower(event.getForce() / 3);
                        } else {
                            meta.setPower(event.getForce());
                        }
                    });

            // A cancelled SHOOT stops the shot. Otherwise the stored ARROW_DAMAGE overrides the
            // arrow's damage, and bows without that key leave the arrow at its vanilla damage; the
            // default of 2 above only affects the variable.
            if (cancelled) {
                event.setCancelled(true);
            } else if (event.getProjectile() instanceof Arrow arrow) {
                if (bowItem.hasItemMeta() && bowItem.getItemMeta().getPersistentDataContainer().has(ItemDataKeys.ARROW_DAMAGE)) {
                    var arrowDamage = bowItem.getItemMeta().getPersistentDataContainer().get(
                            ItemDataKeys.ARROW_DAMAGE,
                            PersistentDataType.DOUBLE
                    );

                    arrow.setDamage(arrowDamage);
                }
            }
        }
    }

    /**
     * Runs CONSUME for a Crucible item being eaten or drunk, after first enforcing the item's hand
     * restriction. Items without meta are skipped before the item lookup.
     */
    public void onTriggerConsume(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        if (!item.hasItemMeta()) {
            return;
        }

        Optional<CrucibleItem> maybeItem = getPlugin().getItemManager().getItem(item);
        if (maybeItem.isEmpty()) {
            return;
        }

        var crucibleItem = maybeItem.get();
        // check for valid equip type
        if (crucibleItem.getEquipSlot() != EquipSlot.NONE
                && crucibleItem.getEquipSlot().getBukkitSlot() != null) {
            // An item bound to a specific Bukkit equipment slot can only be consumed from that
            // hand. For example, an item bound to the off hand and eaten from the main hand is
            // cancelled here, before any skill runs.
            if (!crucibleItem.getEquipSlot().getBukkitSlot().equals(event.getHand())) {
                event.setCancelled(true);
                return;
            }
        }

        // hasSkills guards the get() below, so the Optional is known to be present at that point.
        if (crucibleItem.hasSkills(SkillTriggers.CONSUME)) {
            var caster = getProfile(event.getPlayer());
            var origin = BukkitAdapter.adapt(event.getPlayer().getLocation());

            var ts = new TriggeredSkill(
                    SkillTriggers.CONSUME,
                    caster.getPlayerData(),
                    origin,
                    null,
                    crucibleItem.getSkills(SkillTriggers.CONSUME).get(),
                    true,
                    meta -> {
                        // The hand is exposed as the equip-slot string, and the consumed stack as
                        // both the equip-item variable and the item metadata.
                        meta.getVariables().putString("equip-slot", event.getHand().toString());
                        meta.getVariables().putObject("equip-item", item);
                        meta.setMetadata("item", item);
                    }
            );

            // Only a cancelled consume schedules a weapon re-parse one tick later, because the
            // stack then stays in the player's hand.
            if (ts.getCancelled()) {
                event.setCancelled(true);
                Schedulers.async().runLater(() -> getProfile(event.getPlayer()).parseWeapons(), 1);
            }
        }
    }

    /**
     * Runs SPLASH_POTION for Crucible potions thrown by players. The origin is the potion entity's
     * location, not the thrower's.
     */
    public void onTriggerPotionSplash(PotionSplashEvent event) {
        if (!(event.getPotion().getShooter() instanceof Player)) {
            return;
        }

        // Potions whose item has no meta are skipped before the item lookup.
        ItemStack item = event.getPotion().getItem();
        if (!item.hasItemMeta()) {
            return;
        }

        Optional<CrucibleItem> maybeItem = getPlugin().getItemManager().getItem(item);
        if (maybeItem.isEmpty()) {
            return;
        }

        if (maybeItem.get().hasSkills(SkillTriggers.SPLASH_POTION)) {
            var caster = getProfile((Player) event.getPotion().getShooter());
            var origin = BukkitAdapter.adapt(event.getPotion().getLocation());

            var ts = new TriggeredSkill(
                    SkillTriggers.SPLASH_POTION,
                    caster.getPlayerData(),
                    origin,
                    null,
                    maybeItem.get().getSkills(SkillTriggers.SPLASH_POTION).get(),
                    true
            );

            if (ts.getCancelled()) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Runs PROJECTILE_HIT or PROJECTILE_LAND for Crucible tridents, snowballs and eggs shot by
     * players. The Crucible item is read from the projectile's own stack, not from the shooter's
     * hands.
     */
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player player))
            return;
        // Any projectile type other than these three returns without work, because only they
        // expose the stack they were made from.
        ItemStack item;
        if (event.getEntity() instanceof Trident trident) {
            item = trident.getItemStack();
        } else if (event.getEntity() instanceof Snowball snowball)
            item = snowball.getItem();
        else if (event.getEntity() instanceof Egg egg)
            item = egg.getItem();
        else return;

        var maybeCrucibleItem = getPlugin().getItemManager().getItem(item);
        if (maybeCrucibleItem.isEmpty())
            return;
        var crucibleItem = maybeCrucibleItem.get();

        // An entity hit takes precedence. PROJECTILE_HIT receives the hit entity both as the
        // TriggeredSkill target and as the metadata's entity target, and a hit with neither entity
        // nor block runs nothing.
        if (event.getHitEntity() != null) {
            if (crucibleItem.hasSkills(SkillTriggers.PROJECTILE_HIT)) {
                var caster = getProfile(player);
                var target = BukkitAdapter.adapt(event.getHitEntity());
                var origin = BukkitAdapter.adapt(event.getEntity().getLocation());

                var ts = new TriggeredSkill(
                        SkillTriggers.PROJECTILE_HIT,
                        caster.getPlayerData(),
                        origin,
                        target,
                        crucibleItem.getSkills(SkillTriggers.PROJECTILE_HIT).get(),
                        true,
                        (data) -> data.setEntityTarget(target)
                );

                if (ts.getCancelled()) {
                    event.setCancelled(true);
                }
            }
        } else if (event.getHitEntity() == null && event.getHitBlock() != null) {
            // PROJECTILE_LAND runs only for block hits, with the projectile's location as origin
            // and no target.
            if (crucibleItem.hasSkills(SkillTriggers.PROJECTILE_LAND)) {
                var caster = getProfile(player);
                var origin = BukkitAdapter.adapt(event.getEntity().getLocation());
                var ts = new TriggeredSkill(
                        SkillTriggers.PROJECTILE_LAND,
                        caster.getPlayerData(),
                        origin,
                        null,
                        crucibleItem.getSkills(SkillTriggers.PROJECTILE_LAND).get(),
                        true
                );
                if (ts.getCancelled())
                    event.setCancelled(true);
            }
        }
    }

    /**
     * Maps each fishing state to its own trigger and runs it on the player's profile. A cancelling
     * skill cancels the fishing event.
     */
    public void onTriggerFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        Profile caster = getProfile(player);
        // The caught entity, if any, becomes the trigger entity; otherwise null is passed.
        AbstractEntity trigger;
        if (event.getCaught() != null) {
            trigger = BukkitAdapter.adapt(event.getCaught());
        } else {
            trigger = null;
        }

        // The origin is chosen as the hook's location first, then the caught entity's, and finally
        // the player's.
        AbstractLocation origin;
        if (event.getHook() != null) {
            origin = BukkitAdapter.adapt(event.getHook().getLocation());
        } else if (event.getCaught() != null) {
            origin = BukkitAdapter.adapt(event.getCaught().getLocation());
        } else {
            origin = BukkitAdapter.adapt(player.getLocation());
        }
        // FISHING, BITE, CAUGHT_ENTITY, CAUGHT_FISH, FAILED_ATTEMPT and IN_GROUND each have their
        // own trigger, and every other state, such as reeling in, falls back to FISH_REEL.
        SkillTrigger cause;
        switch (event.getState()) {
            case FISHING -> cause = SkillTriggers.FISH;
            case BITE -> cause = SkillTriggers.FISH_BITE;
            case CAUGHT_ENTITY -> cause = SkillTriggers.FISH_CATCH_ENTITY;
            case CAUGHT_FISH -> cause = SkillTriggers.FISH_CATCH_FISH;
            case FAILED_ATTEMPT -> cause = SkillTriggers.FISH_FAIL;
            case IN_GROUND -> cause = SkillTriggers.FISH_GROUND;
            default -> cause = SkillTriggers.FISH_REEL;
        }

        boolean cancelled = caster.runSkills(cause, origin, trigger);
        if (cancelled) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs KILL for a player killer of any living entity, using the same killer resolution as
     * onTriggerDeath. Here a projectile's shooter is accepted when it is any Entity, rather than
     * only a LivingEntity. The result never cancels the death.
     */
    public void onTriggerKill(EntityDeathEvent event) {
        LivingEntity killed = event.getEntity();
        Entity killer = killed.getKiller();

        // With no recorded player killer, the last uncancelled entity-damage cause supplies the
        // damager.
        if (killer == null) {
            EntityDamageEvent entityDamageEvent = event.getEntity().getLastDamageCause();
            if (entityDamageEvent != null && !entityDamageEvent.isCancelled() && entityDamageEvent instanceof EntityDamageByEntityEvent) {
                killer = ((EntityDamageByEntityEvent) entityDamageEvent).getDamager();
            }
        }
        if (killer instanceof Projectile proj) {
            ProjectileSource ps = proj.getShooter();
            if (ps instanceof Entity) {
                killer = (Entity) ps;
            }
        }

        if (killer instanceof Player) {
            Player playerKiller = (Player) killer;
            Profile killerProfile = getProfile(playerKiller);
            killerProfile.runSkills(SkillTriggers.KILL, BukkitAdapter.adapt(killed));
        }
    }

    /**
     * Runs BLOCK_PLACE for a Crucible item used to place a block. The origin is the placed block's
     * location, and a cancelling skill stops the placement.
     */
    private void onTriggerBlockPlace(BlockPlaceEvent event) {
        if (event.getItemInHand().getItemMeta() == null || event.getItemInHand().getItemMeta().getDisplayName() == null)
            return;

        // The early return above skips the item lookup when the held stack has no meta or
        // getDisplayName returns null.
        var citem = getPlugin().getItemManager().getItem(event.getItemInHand());
        citem.ifPresent(item -> {
            if (item.hasSkills(SkillTriggers.BLOCK_PLACE)) {
                var caster = getProfile(event.getPlayer());
                var origin = BukkitAdapter.adapt(event.getBlock().getLocation());
                var ts = new TriggeredSkill(
                        SkillTriggers.BLOCK_PLACE,
                        caster.getPlayerData(),
                        origin,
                        null,
                        item.getSkills(SkillTriggers.BLOCK_PLACE).get(),
                        true
                );
                if (ts.getCancelled())
                    event.setCancelled(true);
            }
        });
    }

    /**
     * Runs BLOCK_BREAK through the profile for every block break, whatever is held. The broken
     * block is attached as block metadata, and a cancelling skill keeps the block in place.
     */
    private void onTriggerBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Profile caster = getProfile(player);
        AbstractLocation origin = BukkitAdapter.adapt(event.getBlock().getLocation());

        boolean cancelBreak = caster.runSkills(SkillTriggers.BLOCK_BREAK, origin, caster.getEntity(),
                meta -> meta.setMetadata("block", event.getBlock()));
        if (cancelBreak)
            event.setCancelled(true);
    }

    /**
     * Runs PICKUP when a player picks up a Crucible item that has PICKUP skills. The dropped item
     * entity is the target, and a cancelling skill leaves it on the ground.
     */
    private void onTriggerPickupItem(EntityPickupItemEvent event) {
        ItemStack itemStack = event.getItem().getItemStack();
        var maybeItem = getPlugin().getItemManager().getItem(itemStack);
        // The item lookup and skill check happen before the entity check, so a non-player picking
        // up a Crucible item still costs one lookup.
        if (maybeItem.isEmpty() || !maybeItem.get().hasSkills(ItemSkillTriggers.PICKUP))
            return;

        if (event.getEntity() instanceof Player player) {
            var caster = getProfile(player);
            var origin = caster.getLocation();
            var ts = new TriggeredSkill(
                    ItemSkillTriggers.PICKUP,
                    caster.getPlayerData(),
                    origin,
                    BukkitAdapter.adapt(event.getItem()),
                    maybeItem.get().getSkills(ItemSkillTriggers.PICKUP).get(),
                    true
            );
            if (ts.getCancelled())
                event.setCancelled(true);
        }
    }

    /**
     * Runs PRESS_F skills for both items in a hand swap, plus a hand-specific trigger for each.
     * Any cancelling skill cancels the whole swap, and all four skill sets still run even after
     * one of them has cancelled.
     */
    private void onSwapHands(PlayerSwapHandItemsEvent event) {

        var caster = getProfile(event.getPlayer());
        var origin = caster.getLocation();

        // getOffHandItem is the stack that ends up in the off hand after the swap, so it was in
        // the main hand before; getMainHandItem is the reverse.
        ItemStack offHand = event.getOffHandItem();
        ItemStack mainHand = event.getMainHandItem();

        // The stack moving to the off hand is handled first, with PRESS_F followed by
        // PRESS_F_OFFHAND.
        getPlugin().getItemManager().getItem(offHand).ifPresent(item -> {
            item.getSkills(SkillTriggers.PRESS_F).ifPresent(mechanics -> {
                var ts = new TriggeredSkill(
                        SkillTriggers.PRESS_F,
                        caster.getPlayerData(),
                        origin,
                        null,
                        mechanics,
                        true
                );
                if (ts.getCancelled())
                    event.setCancelled(true);
            });

            item.getSkills(ItemSkillTriggers.PRESS_F_OFFHAND).ifPresent(mechanics -> {
                var ts = new TriggeredSkill(
                        ItemSkillTriggers.PRESS_F_OFFHAND,
                        caster.getPlayerData(),
                        origin,
                        null,
                        mechanics,
                        true
                );
                if (ts.getCancelled())
                    event.setCancelled(true);
            });
        });

        // The stack moving to the main hand runs PRESS_F and then PRESS_F_HAND, so an item in
        // either hand fires PRESS_F once per swap.
        getPlugin().getItemManager().getItem(mainHand).ifPresent(item -> {
            item.getSkills(SkillTriggers.PRESS_F).ifPresent(mechanics -> {
                var ts = new TriggeredSkill(
                        SkillTriggers.PRESS_F,
                        caster.getPlayerData(),
                        origin,
                        null,
                        mechanics,
                        true
                );
                if (ts.getCancelled())
                    event.setCancelled(true);
            });

            item.getSkills(ItemSkillTriggers.PRESS_F_HAND).ifPresent(mechanics -> {
                var ts = new TriggeredSkill(
                        ItemSkillTriggers.PRESS_F_HAND,
                        caster.getPlayerData(),
                        origin,
                        null,
                        mechanics,
                        true
                );
                if (ts.getCancelled())
                    event.setCancelled(true);
            });
        });
    }

    /**
     * Classifies a durability loss on a Crucible item as a break or ordinary damage and runs the
     * matching mechanics. The caster's own entity is the target, and a cancelling skill stops the
     * durability loss.
     */
    private void onItemBreaks(PlayerItemDamageEvent event) {
        ItemStack bukkitItem = event.getItem();
        var maybeItem = getPlugin().getItemManager().getItem(bukkitItem);

        if (maybeItem.isEmpty()) {
            return;
        }

        CrucibleItem crucibleItem = maybeItem.get();
        int damage = event.getDamage();
        // Damage already taken comes from the DAMAGE data component and defaults to 0. The maximum
        // comes from MAX_DAMAGE and defaults to the material's maximum durability.
        int currentDurability = bukkitItem.getDataOrDefault(DataComponentTypes.DAMAGE, 0);
        int maxDurability = bukkitItem.getDataOrDefault(DataComponentTypes.MAX_DAMAGE, (int) bukkitItem.getType().getMaxDurability());
        // A loss that reaches the maximum counts as a break. For example, 248 damage on a
        // 250-maximum item plus a loss of 2 gives 250 >= 250, so ITEM_BREAK runs; a loss of 1
        // gives 249, so ITEM_DAMAGED runs. With a maximum of 0, every loss counts as a break.
        SkillTrigger trigger = (currentDurability + damage) >= maxDurability ? ItemSkillTriggers.ITEM_BREAK : ItemSkillTriggers.ITEM_DAMAGED;

        crucibleItem.getSkills(trigger).ifPresent(mechanics -> {
            var caster = getProfile(event.getPlayer());
            var origin = caster.getLocation();

            var ts = new TriggeredSkill(
                    trigger,
                    caster.getPlayerData(),
                    origin,
                    caster.getEntity(),
                    mechanics,
                    true
            );

            if (ts.getCancelled()) {
                event.setCancelled(true);
            }
        });
    }

    /**
     * Handles a change of armor piece: unequip skills for the old piece, then equip conditions and
     * equip skills for the new one. Events without a slot type are ignored.
     */
    private void onArmorEquip(ArmorEquipEvent event) {
        if (event.getType() == null) {
            return;
        }

        // Check removed item first
        if (event.getOldArmorPiece() != null) {
            // The old piece's ARMOR_UNEQUIP skills run before the new piece's conditions are
            // checked. If an equip condition later cancels the event, these unequip skills have
            // already executed.
            var maybeItem = plugin.getItemManager().getItem(event.getOldArmorPiece());
            if (maybeItem.isPresent()) {
                SkillMetadata data = new SkillMetadataImpl(SkillTriggers.ARMOR_UNEQUIP, getProfile(event.getPlayer()).getPlayerData(), null);
                data.getVariables().putString("equip-slot", event.getType().toString());
                data.getVariables().putObject("equip-item", event.getOldArmorPiece());
                maybeItem.get().getSkills(SkillTriggers.ARMOR_UNEQUIP).ifPresent(mechanics -> {
                    mechanics.forEach(skill -> {
                        if (skill.isUsableFromCaster(data)) {
                            skill.execute(data);
                        }
                    });
                });
            }
        }

        // Each mechanic in the queue runs only if isUsableFromCaster accepts the shared metadata,
        // which is the same pattern the held, unheld and drop handlers follow.
        if (event.getNewArmorPiece() != null) {
            var maybeItem = plugin.getItemManager().getItem(event.getNewArmorPiece());
            if (maybeItem.isPresent()) {
                SkillMetadata data = new SkillMetadataImpl(SkillTriggers.ARMOR_EQUIP, getProfile(event.getPlayer()).getPlayerData(), null);
                var crucibleItem = maybeItem.get();
                // Every equip condition is evaluated against the caster before any variables are
                // written. The first failure cancels the equip and skips the ARMOR_EQUIP skills.
                if (crucibleItem.getEquipConditions() != null && !crucibleItem.getEquipConditions().isEmpty()) {
                    for (SkillCondition condition : crucibleItem.getEquipConditions()) {
                        if (!condition.evaluateCaster(data)) {
                            event.setCancelled(true);
                            return;
                        }
                    }
                }
                // The equip-slot variable holds the armor slot type's string form, and the
                // equip-item variable holds the new stack.
                data.getVariables().putString("equip-slot", event.getType().toString());
                data.getVariables().putObject("equip-item", event.getNewArmorPiece());
                maybeItem.get().getSkills(SkillTriggers.ARMOR_EQUIP).ifPresent(mechanics -> {
                    mechanics.forEach(skill -> {
                        if (skill.isUsableFromCaster(data)) {
                            skill.execute(data);
                        }
                    });
                });
            }
        }
    }

    /**
     * Runs HELD for the stack in the newly selected hotbar slot, then UNHELD for the stack in the
     * previous slot. Both receive the fixed equip-slot HAND and their own stack as equip-item.
     */
    private void onTriggerItemHeld(PlayerItemHeldEvent event) {
        // Both stacks are read by slot index from the inventory, so they reflect the slot contents
        // at event time, independent of which slot is currently selected.
        ItemStack oldItem = event.getPlayer().getInventory().getItem(event.getPreviousSlot());
        ItemStack newItem = event.getPlayer().getInventory().getItem(event.getNewSlot());
        Profile profile = getProfile(event.getPlayer());

        plugin.getItemManager().getItem(newItem).ifPresent(crucibleItem -> {
            SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.HELD, getProfile(event.getPlayer()).getPlayerData(), null);
            data.getVariables().putString("equip-slot", "HAND");
            data.getVariables().putObject("equip-item", newItem);
            crucibleItem.getSkills(ItemSkillTriggers.HELD).ifPresent(mechanics -> {
                mechanics.forEach(skill -> {
                    if (skill.isUsableFromCaster(data)) {
                        skill.execute(data);
                    }
                });
            });
        });

        plugin.getItemManager().getItem(oldItem).ifPresent(crucibleItem -> {
            SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.UNHELD, getProfile(event.getPlayer()).getPlayerData(), null);
            data.getVariables().putString("equip-slot", "HAND");
            data.getVariables().putObject("equip-item", oldItem);
            crucibleItem.getSkills(ItemSkillTriggers.UNHELD).ifPresent(mechanics -> {
                mechanics.forEach(skill -> {
                    if (skill.isUsableFromCaster(data)) {
                        skill.execute(data);
                    }
                });
            });
        });
    }

    /**
     * Runs HELD and UNHELD after a pick-item action changes the main-hand stack. The old stack is
     * captured now, and the new one is read one tick later on the main thread, once the pick has
     * been applied.
     */
    private void onPickItem(PlayerPickItemEvent event) {
        Player player = event.getPlayer();
        ItemStack oldItem = player.getInventory().getItemInMainHand();
        Schedulers.sync().runLater(() -> {
            ItemStack newItem = player.getInventory().getItemInMainHand();

            // A null or AIR stack counts as empty, and if the hand was empty and is still empty
            // there is nothing to trigger.
            boolean oldEmpty = oldItem == null || oldItem.getType() == Material.AIR;
            boolean newEmpty = newItem == null || newItem.getType() == Material.AIR;
            if (oldEmpty && newEmpty) {
                return;
            }
            // When the old stack equals the new one the held item did not change, so neither
            // trigger runs. A change from empty to an item passes this check.
            if (!oldEmpty && oldItem.equals(newItem)) {
                return;
            }

            // Same order as onTriggerItemHeld: HELD for the new stack first, then UNHELD for the
            // old one.
            plugin.getItemManager().getItem(newItem).ifPresent(crucibleItem -> {
                SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.HELD, getProfile(player).getPlayerData(), null);
                data.getVariables().putString("equip-slot", "HAND");
                data.getVariables().putObject("equip-item", newItem);
                crucibleItem.getSkills(ItemSkillTriggers.HELD).ifPresent(mechanics -> {
                    mechanics.forEach(skill -> {
                        if (skill.isUsableFromCaster(data)) {
                            skill.execute(data);
                        }
                    });
                });
            });

            plugin.getItemManager().getItem(oldItem).ifPresent(crucibleItem -> {
                SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.UNHELD, getProfile(player).getPlayerData(), null);
                data.getVariables().putString("equip-slot", "HAND");
                data.getVariables().putObject("equip-item", oldItem);
                crucibleItem.getSkills(ItemSkillTriggers.UNHELD).ifPresent(mechanics -> {
                    mechanics.forEach(skill -> {
                        if (skill.isUsableFromCaster(data)) {
                            skill.execute(data);
                        }
                    });
                });
            });
        }, 1);
    }

    /**
     * Runs ITEM_DROP for a dropped Crucible item, filtering each mechanic through
     * isUsableFromCaster. No variables are set, and the drop is never cancelled.
     */
    private void onItemDrop(PlayerDropItemEvent event) {
        plugin.getItemManager().getItem(event.getItemDrop().getItemStack()).ifPresent(crucibleItem -> {
            SkillMetadata data = new SkillMetadataImpl(SkillTriggers.ITEM_DROP, getProfile(event.getPlayer()).getPlayerData(), null);
            crucibleItem.getSkills(SkillTriggers.ITEM_DROP).ifPresent(mechanics -> {
                mechanics.forEach(skill -> {
                    if (skill.isUsableFromCaster(data)) {
                        skill.execute(data);
                    }
                });
            });
        });
    }

    /**
     * Maps inventory click actions to item triggers. Events that are already cancelled and clicks
     * by non-players are skipped.
     */
    private void onInventoryClick(InventoryClickEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        InventoryAction action = event.getAction();
        // The return statements inside these cases leave the whole method when the relevant stack
        // is null or air.
        switch (action) {
            // Placing uses the cursor stack, because that is the item entering the slot; the
            // clicked inventory is reported as its container.
            case PLACE_ALL, PLACE_ONE, PLACE_SOME -> {
                ItemStack cursor = event.getCursor();
                if (cursor == null || cursor.getType().isAir()) return;
                triggerInventoryItemSkill(event, player, cursor, ItemSkillTriggers.INVENTORY_PLACE,
                        event.getClickedInventory());
            }
            // Taking uses the stack in the clicked slot, and the clicked inventory is again the
            // container.
            case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME -> {
                ItemStack currentItem = event.getCurrentItem();
                if (currentItem == null || currentItem.getType().isAir()) return;
                triggerInventoryItemSkill(event, player, currentItem, ItemSkillTriggers.INVENTORY_TAKE,
                        event.getClickedInventory());
            }
            // Moves report the inventory the item is heading to, and a move with no resolvable
            // target runs nothing.
            case MOVE_TO_OTHER_INVENTORY, HOTBAR_MOVE_AND_READD, HOTBAR_SWAP -> {
                ItemStack currentItem = event.getCurrentItem();
                if (currentItem == null || currentItem.getType().isAir()) return;
                Inventory targetInventory = resolveMoveTargetInventory(event);
                if (targetInventory == null) return;
                triggerInventoryItemSkill(event, player, currentItem, ItemSkillTriggers.INVENTORY_MOVE,
                        targetInventory);
            }
            // Clicking a slot while holding a different stack on the cursor is treated as dropping
            // the cursor item onto the target item.
            case SWAP_WITH_CURSOR -> onDragDrop(event, player);
            default -> {
            }
        }
    }

    /**
     * Works out which inventory a moved item lands in. Hotbar actions always target the bottom
     * inventory, and otherwise the item goes to the side opposite the click.
     */
    private Inventory resolveMoveTargetInventory(InventoryClickEvent event) {
        InventoryView view = event.getView();
        Inventory clickedInventory = event.getClickedInventory();
        if (clickedInventory == null) return null;

        Inventory bottom = view.getBottomInventory();

        InventoryAction action = event.getAction();
        // Hotbar swaps and re-adds exchange with the player's hotbar, which is part of the bottom
        // inventory.
        if (action == InventoryAction.HOTBAR_SWAP || action == InventoryAction.HOTBAR_MOVE_AND_READD) {
            return bottom;
        }

        // In the player's own inventory view, with no container open, a shift-click in the bottom
        // inventory stays there. This check must come before the bottom-to-top rule below, or such
        // moves would be reported as going into the 2x2 crafting grid.
        if (view.getType() == InventoryType.CRAFTING && clickedInventory.equals(bottom)) {
            return bottom;
        }

        // Clicking the top inventory sends the item to the bottom one, and clicking the bottom
        // sends it to the top.
        Inventory top = view.getTopInventory();
        if (clickedInventory.equals(top)) {
            return bottom;
        }
        if (clickedInventory.equals(bottom)) {
            return top;
        }
        // A clicked inventory that is neither side of the view yields null, and the caller then
        // skips the trigger.
        return null;
    }

    /**
     * Runs one item trigger for an inventory click. The caster's entity is both caster and target,
     * and the item, slot and container details are written into the skill metadata; a cancelling
     * skill cancels the click.
     */
    private void triggerInventoryItemSkill(InventoryClickEvent event, Player player,
            ItemStack itemStack, SkillTrigger trigger, Inventory containerInventory) {
        Optional<CrucibleItem> maybeItem = plugin.getItemManager().getItem(itemStack);
        if (maybeItem.isEmpty()) return;
        var crucibleItem = maybeItem.get();

        crucibleItem.getSkills(trigger).ifPresent(mechanics -> {
            var caster = getProfile(player);
            var origin = caster.getLocation();

            // getSlot is the index within the clicked inventory, not the raw view slot, so the
            // armor mapping in resolveInventoryEquipSlot lines up with PlayerInventory indices.
            int slot = event.getSlot();
            String equipSlot = resolveInventoryEquipSlot(event, slot);
            String crucibleId = crucibleItem.getInternalName();

            var ts = new TriggeredSkill(
                    trigger,
                    caster.getPlayerData(),
                    origin,
                    caster.getEntity(),
                    mechanics,
                    true,
                    meta -> {
                        writeInventoryItemVariables(meta, itemStack, slot, equipSlot, crucibleId);
                        writeContainerContext(meta, containerInventory);
                        // The equip-slot variable is set only for armor and off-hand slots, while
                        // the item-equip-slot metadata is always set and may be an empty string.
                        if (!equipSlot.isBlank()) {
                            putStringVariable(meta, "equip-slot", equipSlot);
                        }
                        meta.setMetadata("item", itemStack);
                        meta.setMetadata("item-slot", slot);
                        meta.setMetadata("item-equip-slot", equipSlot);
                    });

            // The click is cancelled after the metadata callback and skills have run, so the
            // skills still see the stack as it was at click time.
            if (ts.getCancelled()) {
                event.setCancelled(true);
            }
        });
    }

    /**
     * Runs the drag-drop trigger when a Crucible cursor item is dropped onto another non-air
     * stack. The cursor item supplies the skills, and the target may or may not be a Crucible
     * item.
     */
    private void onDragDrop(InventoryClickEvent event, Player player) {
        ItemStack cursorItem = event.getCursor();
        ItemStack targetItem = event.getCurrentItem();
        // Both stacks must be present and non-air, otherwise there is nothing to drop onto.
        if (cursorItem == null || cursorItem.getType() == Material.AIR) return;
        if (targetItem == null || targetItem.getType() == Material.AIR) return;

        plugin.getItemManager().getItem(cursorItem).ifPresent(crucibleItem -> {
            resolveDragDropSkills(crucibleItem).ifPresent(mechanics -> {
                var caster = getProfile(player);
                var origin = caster.getLocation();

                // The target's slot index drives the equip-slot lookup, while the raw slot is
                // exposed separately for skills that need the position within the whole view.
                int slot = event.getSlot();
                int rawSlot = event.getRawSlot();
                String targetEquipSlot = resolveInventoryEquipSlot(event, slot);
                // A non-Crucible target gets an empty crucible id, which makes its type variable
                // fall back to the material name.
                String targetCrucibleId = plugin.getItemManager().getItem(targetItem)
                        .map(CrucibleItem::getInternalName).orElse("");
                String cursorCrucibleId = crucibleItem.getInternalName();

                var ts = new TriggeredSkill(
                        ItemSkillTriggers.DRAG_DROP,
                        caster.getPlayerData(),
                        origin,
                        caster.getEntity(),
                        mechanics,
                        true,
                        meta -> {
                            putStringVariable(meta, "action", event.getAction().name());
                            // The cursor item is written under both the item and cursor prefixes
                            // with slot -1, because the cursor is not a slot. Only the target gets
                            // a real slot and equip slot.
                            writeDragDropItemVariables(meta, "item", cursorItem, -1, cursorCrucibleId, "");
                            writeDragDropItemVariables(meta, "target", targetItem, slot, targetCrucibleId,
                                    targetEquipSlot);
                            writeDragDropItemVariables(meta, "cursor", cursorItem, -1, cursorCrucibleId, "");
                            writeContainerContext(meta, event.getClickedInventory());
                            meta.setMetadata("item", cursorItem);
                            meta.setMetadata("item-slot", -1);
                            meta.setMetadata("cursor-item", cursorItem);
                            meta.setMetadata("target-item", targetItem);
                            meta.setMetadata("target-slot", slot);
                            meta.setMetadata("target-raw-slot", rawSlot);
                        });

                // After the skills run, the cursor is set to the cursor stack again if it still
                // has a non-AIR type and a positive amount; otherwise it is set to an empty AIR
                // stack.
                if (cursorItem.getType() != Material.AIR && cursorItem.getAmount() > 0) {
                    event.setCursor(cursorItem);
                } else {
                    event.setCursor(new ItemStack(Material.AIR));
                }

                // As with other inventory triggers, a cancelling skill cancels the click itself.
                if (ts.getCancelled()) {
                    event.setCancelled(true);
                }
            });
        });
    }

    /**
     * Finds an item's drag-drop mechanics under several trigger spellings. Registered triggers are
     * tried in order first, then the item's own trigger names are matched case-insensitively.
     */
    private Optional<Queue<SkillMechanic>> resolveDragDropSkills(CrucibleItem item) {
        SkillTrigger[] candidates = new SkillTrigger[]{
                ItemSkillTriggers.DRAG_DROP,
                SkillTrigger.get("DRAGDROP"),
                SkillTrigger.get("ONDRAGDROP"),
                SkillTrigger.get("ON_DRAG_DROP"),
                SkillTrigger.get("onDragDrop"),
                SkillTrigger.get("dragdrop")
        };
        // Spellings that SkillTrigger.get does not resolve come back null and are skipped, and a
        // trigger mapped to an empty queue does not count as a match.
        for (SkillTrigger trigger : candidates) {
            if (trigger == null) continue;
            Optional<Queue<SkillMechanic>> maybeSkills = item.getSkills(trigger);
            if (maybeSkills.isPresent() && !maybeSkills.get().isEmpty()) return maybeSkills;
        }

        // Fall back to matching the trigger by name
        for (var entry : item.getSkills().entrySet()) {
            // This fallback compares the trigger's name against five spellings, including two
            // item-specific ones not in the candidate list. A name match is returned even if its
            // queue is empty.
            String name = entry.getKey().name();
            if (name.equalsIgnoreCase("DRAGDROP") || name.equalsIgnoreCase("ONDRAGDROP")
                    || name.equalsIgnoreCase("ON_DRAG_DROP") || name.equalsIgnoreCase("ITEMDRAGDROP")
                    || name.equalsIgnoreCase("ON_ITEM_DRAG_DROP")) {
                return Optional.of(entry.getValue());
            }
        }
        // An empty result means the item has no drag-drop skills, and onDragDrop then runs
        // nothing.
        return Optional.empty();
    }

    /**
     * Inventory triggers use the same variable layout as drag-drop, under the single item prefix.
     */
    private void writeInventoryItemVariables(SkillMetadata meta, ItemStack item, int slot,
            String equipSlot, String crucibleId) {
        writeDragDropItemVariables(meta, "item", item, slot, crucibleId, equipSlot);
    }

    /**
     * Writes a fixed set of string variables for one item under a prefix. For the item prefix the
     * keys are item.slot, item.equip.slot, item.crucibleid, item.type, item.name, item.amount,
     * item.lore, item.enchants, item.custommodeldata, item.durability, item.maxdurability and
     * item.unbreakable.
     */
    private void writeDragDropItemVariables(SkillMetadata meta, String prefix, ItemStack item,
            int slot, String crucibleId, String equipSlot) {
        // Slot, equip slot and crucible id are written before the air check, so they are present
        // even for empty stacks.
        String p = prefix + ".";
        putStringVariable(meta, p + "slot", Integer.toString(slot));
        putStringVariable(meta, p + "equip.slot", equipSlot);
        putStringVariable(meta, p + "crucibleid", crucibleId == null ? "" : crucibleId);

        // A null or air stack gets placeholder values, with AIR as its name and type and zero for
        // every number.
        if (item == null || item.getType().isAir()) {
            putStringVariable(meta, p + "type", "AIR");
            putStringVariable(meta, p + "name", "AIR");
            putStringVariable(meta, p + "amount", "0");
            putStringVariable(meta, p + "lore", "");
            putStringVariable(meta, p + "enchants", "");
            putStringVariable(meta, p + "custommodeldata", "0");
            putStringVariable(meta, p + "durability", "0");
            putStringVariable(meta, p + "maxdurability", "0");
            putStringVariable(meta, p + "unbreakable", "false");
            return;
        }

        // The type variable holds the Crucible id when the item has one, so skills can tell custom
        // items apart from plain ones of the same material.
        putStringVariable(meta, p + "type", resolveItemType(item, crucibleId));
        putStringVariable(meta, p + "amount", Integer.toString(item.getAmount()));
        // The maximum durability comes from the material here, not from the MAX_DAMAGE component
        // that onItemBreaks reads.
        putStringVariable(meta, p + "maxdurability", Integer.toString(item.getType().getMaxDurability()));

        // Without item meta, the name falls back to the material name and the remaining fields
        // take the same defaults as an empty stack.
        var itemMeta = item.getItemMeta();
        if (itemMeta == null) {
            putStringVariable(meta, p + "name", item.getType().name());
            putStringVariable(meta, p + "lore", "");
            putStringVariable(meta, p + "enchants", "");
            putStringVariable(meta, p + "custommodeldata", "0");
            putStringVariable(meta, p + "durability", "0");
            putStringVariable(meta, p + "unbreakable", "false");
            return;
        }

        // The name is the display name when one is set, else the material name. Lore lines are
        // joined with newlines into one string.
        putStringVariable(meta, p + "name", itemMeta.hasDisplayName() ? itemMeta.getDisplayName() : item.getType().name());
        putStringVariable(meta, p + "lore", itemMeta.hasLore() ? String.join("\n", itemMeta.getLore()) : "");
        putStringVariable(meta, p + "enchants", formatEnchantments(itemMeta.getEnchants()));
        putStringVariable(meta, p + "custommodeldata", itemMeta.hasCustomModelData()
                ? Integer.toString(itemMeta.getCustomModelData()) : "0");
        // Durability holds the damage taken, not the durability remaining, read from the
        // Damageable meta; meta that is not Damageable gives 0.
        putStringVariable(meta, p + "durability", Integer.toString(
                itemMeta instanceof Damageable damageable ? damageable.getDamage() : 0));
        putStringVariable(meta, p + "unbreakable", Boolean.toString(itemMeta.isUnbreakable()));
    }

    /**
     * The container type is stored twice: as the container.type string variable and as
     * container-type metadata.
     */
    private void writeContainerContext(SkillMetadata meta, Inventory inventory) {
        String containerType = resolveContainerType(inventory);
        putStringVariable(meta, "container.type", containerType);
        meta.setMetadata("container-type", containerType);
    }

    /**
     * A null inventory or null type becomes an empty string, otherwise the InventoryType constant
     * name is used, for example CHEST.
     */
    private String resolveContainerType(Inventory inventory) {
        if (inventory == null) return "";
        InventoryType type = inventory.getType();
        return type == null ? "" : type.name();
    }

    /**
     * Every inventory variable is stored as a StringVariable, including numbers and booleans, so
     * skills must convert values like item.amount themselves.
     */
    private void putStringVariable(SkillMetadata meta, String key, String value) {
        meta.getVariables().put(key, new StringVariable(value));
    }

    /**
     * A blank or null Crucible id falls back to the material name. For example, a plain stack with
     * crucible id "" yields DIAMOND_SWORD.
     */
    private String resolveItemType(ItemStack item, String crucibleId) {
        if (crucibleId != null && !crucibleId.isBlank()) return crucibleId;
        return item.getType().name();
    }

    /**
     * Only clicks in a PlayerInventory can name an equip slot, and every other inventory returns
     * an empty string.
     */
    private String resolveInventoryEquipSlot(InventoryClickEvent event, int slot) {
        if (!(event.getClickedInventory() instanceof PlayerInventory)) return "";
        // Player inventory slots 36-39 hold armor, 40 the offhand
        return switch (slot) {
            case 36 -> "FEET";
            case 37 -> "LEGS";
            case 38 -> "CHEST";
            case 39 -> "HEAD";
            case 40 -> "OFFHAND";
            default -> "";
        };
    }

    /**
     * Builds a comma-separated list of key:level pairs in the map's iteration order, for example
     * sharpness:5,unbreaking:3. A null or empty map gives an empty string.
     */
    private String formatEnchantments(Map<Enchantment, Integer> enchants) {
        if (enchants == null || enchants.isEmpty()) return "";
        StringJoiner joiner = new StringJoiner(",");
        for (var entry : enchants.entrySet()) {
            // The enchantment's namespaced key contributes only its key part, so the namespace is
            // dropped.
            joiner.add(entry.getKey().getKey().getKey() + ":" + entry.getValue());
        }
        return joiner.toString();
    }

    /**
     * Runs START_DESTROY_BLOCK when a player starts mining a block. The origin is the block's
     * center and the block is attached as metadata, and a cancelling skill cancels the damage
     * start.
     */
    private void onBlockDamage(BlockDamageEvent event) {
        var profile = getProfile(event.getPlayer());
        var caster = profile.getPlayerData();
        var origin = BukkitAdapter.adapt(event.getBlock().getLocation()).center();

        var block = event.getBlock();

        boolean cancelled = profile.runSkills(ItemSkillTriggers.START_DESTROY_BLOCK, origin, caster.getEntity(),
                meta -> meta.setMetadata("block", block));
        if (cancelled) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs STOP_DESTROY_BLOCK with the same origin and metadata as the start. The result is
     * ignored, so stopping to mine is never cancelled.
     */
    private void onBlockAbortDamage(BlockDamageAbortEvent event) {
        var profile = getProfile(event.getPlayer());
        var caster = profile.getPlayerData();
        var origin = BukkitAdapter.adapt(event.getBlock().getLocation()).center();
        var block = event.getBlock();

        profile.runSkills(ItemSkillTriggers.STOP_DESTROY_BLOCK, origin, caster.getEntity(),
                meta -> meta.setMetadata("block", block));
    }

    /**
     * Handles the player action packet event enabled during setup. Only the release-use-item
     * action is acted on, and every other action is ignored.
     */
    private void onPlayerActionPacket(PlayerActionPacketEvent event) {
        PlayerActionPacketEvent.Action action = event.getAction();
        switch (action) {
            case RELEASE_USE_ITEM -> {

                // The active item is the stack the player was using, such as a drawn bow, and a
                // stack without meta is skipped before the lookup.
                ItemStack item = event.getPlayer().getActiveItem();
                if (!item.hasItemMeta())
                    return;
                var maybeItem = getPlugin().getItemManager().getItem(item);
                if (maybeItem.isEmpty() || !maybeItem.get().hasSkills(ItemSkillTriggers.STOP_USING_ITEM))
                    return;
                var profile = getProfile(event.getPlayer());
                var caster = profile.getPlayerData();

                // The origin comes from the packet event's own location, not from the player's
                // profile.
                var origin = event.getLocation();

                var ts = new TriggeredSkill(
                        ItemSkillTriggers.STOP_USING_ITEM,
                        profile.getPlayerData(),
                        origin,
                        null,
                        maybeItem.get().getSkills(ItemSkillTriggers.STOP_USING_ITEM).get(),
                        true
                );
                if (ts.getCancelled())
                    event.setCancelled(true);
            }
        }
    }
}
