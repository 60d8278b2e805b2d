/*
 * Routes player gameplay events into skills: joins, deaths, combat, clicks, sneaking, bow shots,
 * eating, potions, fishing, blocks, pickups, hand swaps, armor changes and held-slot changes. Each
 * handler either calls Profile.runSkills with a trigger, or looks up the CrucibleItem for an
 * ItemStack and runs that item's mechanics for the trigger through a TriggeredSkill or
 * SkillMetadataImpl. Where a result can cancel, a true or cancelled outcome cancels the event or
 * packet. load registers the Bukkit listeners at once, adds Paper-only listeners on Paper, and
 * adds ProtocolLib packet listeners 20 ticks later. Every subscription is bound to this module
 * with bindWith(this).
 */
package io.lumine.mythiccrucible.skills;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.adapters.BukkitTriggerMetadata;
import io.lumine.mythic.bukkit.events.MythicTriggerEvent;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorEquipEvent;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.plugin.PluginModule;
import io.lumine.mythic.bukkit.utils.protocol.Protocol;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.TriggeredSkill;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.profiles.Profile;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Module with no fields of its own; every handler reaches profiles and items through the owning
 * plugin.
 */
public class SkillEventListeners extends PluginModule<MythicCrucible> {

    /**
     * Calls load directly, so constructing the module is enough to register all of its listeners.
     */
    public SkillEventListeners(MythicCrucible plugin) {
        super(plugin, false);
        load(plugin);
    }

    /**
     * Bukkit listeners are registered at once, but the ProtocolLib check and its listeners run on
     * the main thread 20 ticks later, and only when the configuration enables ProtocolLib.
     */
    @Override
    public void load(MythicCrucible plugin) {
        initSkillListeners();
        if (plugin.getConfiguration().getUseProtocolLib()) {
            Schedulers.sync().runLater(() -> {
                initProtocolLibListeners();
            }, 20);
        }

        // The jump and trident-launch events exist only on Paper, so their listeners are
        // registered only there.
        if (ServerVersion.isPaper()) {
            initPaperListeners();
        }

        if (MythicCrucible.core().getCompatibility().getAriKeys().isPresent()) {
            initAriKeysListeners();
        }
    }

    @Override
    public void unload() {

    }

    /**
     * Every handler gets a player's Profile through this lookup on the plugin's profile manager;
     * its result is used without a null check.
     */
    private Profile getProfile(Player player) {
        return this.getPlugin().getProfileManager().getPlayerProfile(player);
    }

    /**
     * Bukkit runs listeners from LOWEST up to MONITOR, so HIGH and HIGHEST handlers act after most
     * other plugins. The cancellations they set are among the last ones applied.
     */
    private void initSkillListeners() {

        // === MythicMobs Skill Triggers ===
        Events.subscribe(MythicTriggerEvent.class)
                .handler(this::onMythicTrigger)
                .bindWith(this);

        // === Bukkit Skill Triggers ===
        // General
        Events.subscribe(PlayerJoinEvent.class)
                .handler(this::onTriggerJoin)
                .bindWith(this);
        Events.subscribe(PlayerRespawnEvent.class)
                .handler(this::onTriggerRespawn)
                .bindWith(this);
        Events.subscribe(PlayerDeathEvent.class, EventPriority.HIGH)
                .handler(this::onTriggerDeath)
                .bindWith(this);
        // Registered at LOW so that an item's cancel-damage rule is applied before most other
        // damage listeners see the event.
        Events.subscribe(EntityDamageByEntityEvent.class, EventPriority.LOW)
                .handler(this::onTriggerCombat)
                .bindWith(this);
        // Registered at HIGHEST so that USE and RIGHTCLICK skills decide the click after
        // lower-priority listeners have run.
        Events.subscribe(PlayerInteractEvent.class, EventPriority.HIGHEST)
                .handler(this::onTriggerInteract)
                .bindWith(this);
        Events.subscribe(PlayerInteractAtEntityEvent.class, EventPriority.HIGHEST)
                .handler(this::onTriggerInteractEntity)
                .bindWith(this);
        Events.subscribe(PlayerToggleSneakEvent.class)
                .handler(this::onTriggerSneak)
                .bindWith(this);
        Events.subscribe(EntityShootBowEvent.class, EventPriority.HIGHEST)
                .handler(this::onTriggerBowShoot)
                .bindWith(this);
        Events.subscribe(PlayerItemConsumeEvent.class, EventPriority.HIGHEST)
                .handler(this::onTriggerConsume)
                .bindWith(this);
        Events.subscribe(PotionSplashEvent.class, EventPriority.HIGHEST)
                .handler(this::onTriggerPotionSplash)
                .bindWith(this);
        Events.subscribe(PlayerFishEvent.class, EventPriority.HIGHEST)
                .handler(this::onTriggerFish)
                .bindWith(this);
        Events.subscribe(EntityDeathEvent.class, EventPriority.HIGH)
                .handler(this::onTriggerKill)
                .bindWith(this);
        Events.subscribe(BlockPlaceEvent.class, EventPriority.HIGH)
                .handler(this::onTriggerBlockPlace)
                .bindWith(this);
        Events.subscribe(BlockBreakEvent.class, EventPriority.HIGH)
                .handler(this::onTriggerBlockBreak)
                .bindWith(this);
        Events.subscribe(EntityPickupItemEvent.class, EventPriority.HIGH)
                .handler(this::onTriggerPickupItem)
                .bindWith(this);
        Events.subscribe(PlayerItemHeldEvent.class)
                .handler(this::onTriggerItemHeld)
                .bindWith(this);
        // Registered at MONITOR; onArmorEquip only runs skills and never cancels the equip.
        Events.subscribe(ArmorEquipEvent.class, EventPriority.MONITOR)
                .handler(this::onArmorEquip)
                .bindWith(this);
        Events.subscribe(PlayerSwapHandItemsEvent.class, EventPriority.HIGH)
                .handler(this::onSwapHands)
                .bindWith(this);

        // Other
        Events.subscribe(PlayerAnimationEvent.class, EventPriority.HIGH)
                .handleSubclasses().filter(event -> event.getAnimationType() == PlayerAnimationType.ARM_SWING)
                .handler((event) -> {
                    // Only ARM_SWING animations get past the filter. Because handleSubclasses is
                    // set, subclasses of PlayerAnimationEvent are delivered here as well. SWING
                    // skills run with the player's own entity, and a true result cancels the swing
                    // animation event.
                    Profile profile = getProfile(event.getPlayer());
                    boolean cancel = profile.runSkills(SkillTriggers.SWING, profile.getEntity());
                    if (cancel) {
                        event.setCancelled(true);
                    }
                }).bindWith(this);
    }

    private void initProtocolLibListeners() {
        // Presence is checked by plugin name when the delayed task runs. If ProtocolLib is absent,
        // only a log line is written and no packet listener exists.
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            Log.info("Loading ProtocolLib listeners...");
            initProtocolLibDropListeners();
        } else {
            Log.info("ProtocolLib not found.");
        }
    }

    /**
     * JUMP skills run with the player as trigger; their result is ignored, so a jump is never
     * cancelled here.
     */
    private void initPaperListeners() {
        Events.subscribe(PlayerJumpEvent.class).handler((event) ->
                getProfile(event.getPlayer()).runSkills(SkillTriggers.JUMP, BukkitAdapter.adapt(event.getPlayer()))).bindWith(this);

        // ThrowTrident
        Events.subscribe(PlayerLaunchProjectileEvent.class).handler((event) -> {
            // Only trident launches are handled; every other projectile returns at once.
            if (!(event.getProjectile() instanceof Trident)) return;
            Profile caster = getProfile(event.getPlayer());
            // The origin is taken from the profile before any item lookup, so it is the thrower's
            // location at launch.
            final AbstractLocation origin = caster.getLocation();

            // The item looked up is whatever is in the main hand when the launch event fires.
            final ItemStack trident = event.getPlayer().getInventory().getItemInMainHand();

            this.getPlugin().getItemManager().getItem(trident).ifPresent(item -> {
                item.getSkills(SkillTriggers.TRIDENT_THROW).ifPresent(mechanics -> {
                    // No separate run call follows this construction. Its cancelled flag is read
                    // right away, and a cancelled result cancels the launch.
                    final TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.TRIDENT_THROW, caster.getPlayerData(), origin, null, mechanics, true);
                    if (triggeredSkill.getCancelled()) {
                        event.setCancelled(true);
                    }
                });
            });
        }).bindWith(this);
    }

    private void initAriKeysListeners() {
    }

    private void onMythicTrigger(MythicTriggerEvent event) {
        // Only trigger events whose caster is a player run profile skills here.
        if (!(event.getSkillMetadata().getCaster().getEntity().getBukkitEntity() instanceof Player player)) {
            return;
        }
        // The profile receives the event's parent trigger together with the event's own
        // SkillMetadata, so profile skills run with that caster and context rather than with new
        // metadata.
        Profile profile = getProfile(player);
        profile.runSkills(event.getParent(), event.getSkillMetadata());
    }

    private void onTriggerJoin(PlayerJoinEvent event) {
        // SPAWN runs before JOIN, and both get the joining player as trigger; their results are
        // discarded because a join cannot be cancelled here.
        Profile profile = getProfile(event.getPlayer());
        profile.runSkills(SkillTriggers.SPAWN, BukkitAdapter.adapt(event.getPlayer()));
        profile.runSkills(SkillTriggers.JOIN, BukkitAdapter.adapt(event.getPlayer()));
    }

    private void onTriggerRespawn(PlayerRespawnEvent event) {
        // A respawn fires SPAWN first and then RESPAWN, matching the join order, so SPAWN skills
        // cover both joining and respawning.
        Profile profile = getProfile(event.getPlayer());
        profile.runSkills(SkillTriggers.SPAWN, BukkitAdapter.adapt(event.getPlayer()));
        profile.runSkills(SkillTriggers.RESPAWN, BukkitAdapter.adapt(event.getPlayer()));
    }

    /**
     * The killer is resolved in three steps: Bukkit's own killer, then the damager of an
     * uncancelled entity-caused last damage, then a projectile's shooter if it is a LivingEntity.
     * For example, a skeleton's arrow leaves getKiller null and a last damage cause with the arrow
     * as damager, so the killer becomes the skeleton. KILLPLAYER is skipped for the skeleton, and
     * DEATH runs with it as trigger.
     */
    public void onTriggerDeath(PlayerDeathEvent event) {
        Player killed = event.getEntity();
        Entity killer = killed.getKiller();

        // Handle any non-player-specific kills
        if (killer == null) {
            EntityDamageEvent entityDamageEvent = event.getEntity().getLastDamageCause();
            if (entityDamageEvent != null && !entityDamageEvent.isCancelled() &&
                    entityDamageEvent instanceof EntityDamageByEntityEvent byEntityEvent) {
                killer = byEntityEvent.getDamager();
            }
        }

        // Test if the killer is a projectile
        if (killer instanceof Projectile proj) {
            ProjectileSource ps = proj.getShooter();
            if (ps instanceof LivingEntity) {
                killer = (Entity) ps;
            }
        }

        // Only a player killer gets KILLPLAYER, with the dead player as trigger; that result never
        // cancels the death.
        if (killer instanceof Player playerKiller) {
            Profile killerProfile = getProfile(playerKiller);

            // Trigger KILLPLAYER skill for the killer
            killerProfile.runSkills(SkillTriggers.KILLPLAYER, BukkitAdapter.adapt(killed));
        }

        Profile killedProfile = getProfile(killed);

        // Trigger the DEATH event when the player dies
        boolean cancel = killedProfile.runSkills(SkillTriggers.DEATH, BukkitAdapter.adapt(killer));
        // A true DEATH result cancels the death only on Paper servers; on other servers it is
        // ignored.
        if (cancel && ServerVersion.isPaper()) {
            event.setCancelled(true);
        }
    }


    /**
     * Runs no skills; it only applies the held item's cancel-damage flag. The damager is either a
     * player hitting directly or a player whose projectile hit.
     */
    private void onTriggerCombat(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Player damager = null;
        if (event.getDamager() instanceof Player player) {
            damager = player;
        } else if (event.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player player) {
            damager = player;
        }

        if (damager == null) {
            return;
        }

        // For projectile hits this reads what the shooter holds when the hit lands, not the item
        // the projectile was fired from.
        ItemStack held = damager.getInventory().getItemInMainHand();
        Optional<CrucibleItem> maybeItem = this.getPlugin().getItemManager().getItem(held);
        if (maybeItem.isEmpty()) {
            return;
        }

        if (maybeItem.get().isCancelDamage()) {
            // Damage from a cancel-damage item goes through only while the player data reports
            // that a damage skill is in use. Skill-dealt damage passes, and a plain hit with the
            // same item is cancelled.
            if (!this.getProfile(damager).getPlayerData().isUsingDamageSkill()) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Applies only when the damaged entity is a player. A plain entity hit does nothing in this
     * method.
     */
    public void onTriggerDamaged(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player) {
            Player damaged = (Player) event.getEntity();
            Profile profile = getProfile(damaged);

            if (event instanceof EntityDamageByEntityEvent) {

            } else {
                // For damage with no entity cause, DAMAGED runs from the player's location with
                // the player as trigger. Before the skills run, BukkitTriggerMetadata.apply fills
                // the metadata from the damage event, and a true result cancels the damage.
                boolean cancel = profile.runSkills(SkillTriggers.DAMAGED, BukkitAdapter.adapt(damaged.getLocation()),
                        BukkitAdapter.adapt(damaged), metadata -> BukkitTriggerMetadata.apply(metadata, event));
                if (cancel) {
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Spectators are ignored. Only right-click actions reach skills; left-click and physical
     * actions fall to the default branch and do nothing.
     */
    private void onTriggerInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Profile profile = getProfile(e.getPlayer());
        switch (e.getAction()) {
            case RIGHT_CLICK_AIR:
            case RIGHT_CLICK_BLOCK:
                // USE takes the main-hand event when that hand holds a non-air item, and the
                // return then keeps RIGHTCLICK from also running. Bukkit can fire one interact
                // event per hand. With a sword in the main hand, the HAND event runs USE and the
                // OFF_HAND event fails this test and runs RIGHTCLICK.
                if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType() != Material.AIR && e.getHand() == EquipmentSlot.HAND) {
                    boolean cancelUse = profile.runSkills(SkillTriggers.USE, profile.getEntity());
                    if (cancelUse) {
                        e.setCancelled(true);
                    }
                    return;
                }

                // Any exception thrown by RIGHTCLICK skills is logged, and the click then goes
                // on uncancelled.
                try {
                    boolean cancelRightClick = profile.runSkills(SkillTriggers.RIGHTCLICK, profile.getEntity());
                    if (cancelRightClick) {
                        e.setCancelled(true);
                    }
                } catch (Exception ex) {
                    MythicLogger.error("Error running RIGHTCLICK skills: {0}", ex);
                }
            // The right-click branch has no break, so control falls into this default branch,
            // which only breaks.
            default:
                break;
        }

    }

    private void onTriggerInteractEntity(PlayerInteractAtEntityEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Profile profile = getProfile(player);
        // INTERACT skills get the clicked entity as trigger; spectators were filtered out above,
        // and a true result cancels the entity click.
        boolean cancel = profile.runSkills(SkillTriggers.INTERACT, BukkitAdapter.adapt((Entity) event.getRightClicked()));
        if (cancel) {
            event.setCancelled(true);
        }
    }

    private void onTriggerSneak(PlayerToggleSneakEvent event) {
        // In this event isSneaking still reports the state before the toggle, so a player who is
        // not yet sneaking is starting to crouch and gets CROUCH; otherwise UNCROUCH.
        if (!event.getPlayer().isSneaking()) {
            getProfile(event.getPlayer()).runSkills(SkillTriggers.CROUCH, BukkitAdapter.adapt(event.getPlayer()));
        } else {
            getProfile(event.getPlayer()).runSkills(SkillTriggers.UNCROUCH, BukkitAdapter.adapt(event.getPlayer()));
        }
    }

    private void onTriggerBowShoot(EntityShootBowEvent event) {
        if (event.getEntity() instanceof Player player) {
            Profile caster = getProfile(player);
            // Only player shooters run SHOOT, from the player's location with the player as
            // trigger. The raw force is stored as the bow-tension variable.
            boolean cancel = caster.runSkills(SkillTriggers.SHOOT, BukkitAdapter.adapt(player.getLocation()), BukkitAdapter.adapt(player), metadata -> {
                metadata.getVariables().putFloat("bow-tension", event.getForce());
                // From 1.20.5 the power is the force divided by 3, so a force of 3.0 gives power
                // 1.0. Earlier versions use the force unchanged.
                if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_20_5)) {
                    metadata.setPower(event.getForce() / 3f);
                } else {
                    metadata.setPower(event.getForce());
                }
            });
            if (cancel) {
                event.setCancelled(true);
            }
        }
    }

    public void onTriggerConsume(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        // Items without meta or a display name end here before any Crucible lookup is made.
        if (item.getItemMeta() == null || item.getItemMeta().getDisplayName() == null) {
            return;
        }

        Optional<CrucibleItem> citem = this.getPlugin().getItemManager().getItem(item);

        // Both a missing CrucibleItem and an item without CONSUME skills end here, so the get()
        // calls below always find a value.
        if (citem.isEmpty() || !citem.get().hasSkills(SkillTriggers.CONSUME)) {
            return;
        }

        Profile caster = getProfile(event.getPlayer());
        final AbstractLocation origin = BukkitAdapter.adapt(event.getPlayer().getLocation());

        // Origin is the player's location, with no trigger entity; a cancelled result cancels
        // eating or drinking the item.
        TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.CONSUME,
                caster.getPlayerData(), origin, null, citem.get().getSkills(SkillTriggers.CONSUME).get(), true);
        if (triggeredSkill.getCancelled()) {
            event.setCancelled(true);
        }
    }

    public void onTriggerPotionSplash(PotionSplashEvent event) {
        // Only potions thrown by a player are handled, because the caster profile is taken from
        // the shooter cast to Player.
        if (!((event.getPotion().getShooter() instanceof Player))) {
            return;
        }

        ItemStack item = event.getPotion().getItem();
        if (item.getItemMeta() == null || item.getItemMeta().getDisplayName() == null) {
            return;
        }

        Optional<CrucibleItem> citem = this.getPlugin().getItemManager().getItem(item);

        if (citem.isEmpty() || !citem.get().hasSkills(SkillTriggers.SPLASH_POTION)) {
            return;
        }

        Profile caster = getProfile((Player) event.getPotion().getShooter());
        // Unlike consumption, the origin is where the potion broke, not where the thrower stands.
        final AbstractLocation origin = BukkitAdapter.adapt(event.getPotion().getLocation());

        TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.SPLASH_POTION,
                caster.getPlayerData(), origin, null, citem.get().getSkills(SkillTriggers.SPLASH_POTION).get(), true);
        if (triggeredSkill.getCancelled()) {
            event.setCancelled(true);
        }
    }

    public void onTriggerFish(PlayerFishEvent event) {
        // Server versions up to and including 1.12 skip fishing skills entirely.
        if (ServerVersion.isBeforeOrEq(MinecraftVersions.v1_12)) {
            return;
        }

        Player player = event.getPlayer();
        Profile caster = getProfile(player);

        AbstractEntity trigger;
        // The trigger is the caught entity when there is one; otherwise it is null.
        if (event.getCaught() != null) {
            trigger = BukkitAdapter.adapt(event.getCaught());
        } else {
            trigger = null;
        }

        AbstractLocation origin;
        // Origin falls back from the hook location to the caught entity's location and then to the
        // player's location.
        if (event.getHook() != null) {
            origin = BukkitAdapter.adapt(event.getHook().getLocation());
        } else {
            if (event.getCaught() != null) {
                origin = BukkitAdapter.adapt(event.getCaught().getLocation());
            } else {
                origin = BukkitAdapter.adapt(player.getLocation());
            }
        }

        SkillTrigger cause;
        // Each fishing state listed here has its own trigger; any state not listed uses FISH_REEL.
        switch (event.getState()) {
            case FISHING -> cause = SkillTriggers.FISH;
            case BITE -> cause = SkillTriggers.FISH_BITE;
            case CAUGHT_ENTITY -> cause = SkillTriggers.FISH_CATCH_ENTITY;
            case CAUGHT_FISH -> cause = SkillTriggers.FISH_CATCH_FISH;
            case FAILED_ATTEMPT -> cause = SkillTriggers.FISH_FAIL;
            case IN_GROUND -> cause = SkillTriggers.FISH_GROUND;
            default -> cause = SkillTriggers.FISH_REEL;
        }

        boolean cancel = caster.runSkills(cause, origin, trigger);
        if (cancel) {
            event.setCancelled(true);
        }
    }

    /**
     * Resolves the killer as the player-death handler does, but accepts any Entity as a projectile
     * shooter, not just a LivingEntity. Only player killers run KILL, with the victim as trigger;
     * the result is ignored. Environmental deaths leave the killer null, and nothing runs.
     */
    public void onTriggerKill(EntityDeathEvent event) {
        LivingEntity killed = event.getEntity();
        Entity killer = killed.getKiller();

        // Handle any non-player-specific kills
        if (killer == null) {
            EntityDamageEvent entityDamageEvent = event.getEntity().getLastDamageCause();
            if (entityDamageEvent != null && !entityDamageEvent.isCancelled() &&
                    entityDamageEvent instanceof EntityDamageByEntityEvent byEntityEvent) {
                killer = byEntityEvent.getDamager();
            }
        }

        // Test if the killer is a projectile
        if (killer instanceof Projectile proj) {
            ProjectileSource ps = proj.getShooter();
            if (ps instanceof Entity) {
                killer = (Entity) ps;
            }
        }

        if (killer instanceof Player playerKiller) {
            Profile killerProfile = getProfile(playerKiller);

            // Trigger KILL skill for the killer
            killerProfile.runSkills(SkillTriggers.KILL, BukkitAdapter.adapt(killed));
        }
    }

    private void onTriggerBlockPlace(BlockPlaceEvent event) {
        // Stacks without meta or a display name are dropped before the Crucible lookup.
        if (event.getItemInHand().getItemMeta() == null
                || event.getItemInHand().getItemMeta().getDisplayName() == null) {
            return;
        }

        Optional<CrucibleItem> citem = this.getPlugin().getItemManager().getItem(event.getItemInHand());

        citem.ifPresent(item -> {
            // Items without BLOCK_PLACE skills return here, so the get() below always has a value.
            if (!item.hasSkills(SkillTriggers.BLOCK_PLACE)) {
                return;
            }

            Profile caster = getProfile(event.getPlayer());
            final AbstractLocation origin = BukkitAdapter.adapt(event.getBlock().getLocation());
            // Origin is the placed block's location with no trigger entity; a cancelled result
            // cancels the placement.
            TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.BLOCK_PLACE,
                    caster.getPlayerData(), origin, null, item.getSkills(SkillTriggers.BLOCK_PLACE).get(), true);
            if (triggeredSkill.getCancelled()) {
                event.setCancelled(true);
            }
        });
    }

    /**
     * BLOCK_BREAK runs through the profile for every break, whatever is held. Origin is the broken
     * block, and the trigger is the player's entity.
     */
    private void onTriggerBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Profile caster = getProfile(player);
        final AbstractLocation origin = BukkitAdapter.adapt(event.getBlock().getLocation());

        boolean cancel = caster.runSkills(SkillTriggers.BLOCK_BREAK, origin, caster.getEntity());
        if (cancel) {
            event.setCancelled(true);
        }
    }

    private void onTriggerPickupItem(EntityPickupItemEvent event) {
        final ItemStack itemStack = event.getItem().getItemStack();
        // The item is looked up before the picker is checked, so pickups by non-players still do
        // the lookup and then stop at the Player test.
        final Optional<CrucibleItem> maybeItem = this.getPlugin().getItemManager().getItem(itemStack);

        if (!maybeItem.isPresent()) return;
        CrucibleItem citem = maybeItem.get();
        if (!citem.hasSkills(ItemSkillTriggers.PICKUP)) return;

        if (event.getEntity() instanceof Player player) {
            Profile caster = getProfile(player);
            final AbstractLocation origin = caster.getLocation();
            // Origin is the player's location, and the dropped item entity is the trigger; a
            // cancelled result cancels the pickup.
            TriggeredSkill triggeredSkill = new TriggeredSkill(ItemSkillTriggers.PICKUP,
                    caster.getPlayerData(), origin, BukkitAdapter.adapt(event.getItem()), citem.getSkills(ItemSkillTriggers.PICKUP).get(), true);
            if (triggeredSkill.getCancelled()) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Each of the two swapped stacks that is a Crucible item runs PRESS_F and then its
     * side-specific trigger. The off-hand-bound item runs first, and any cancelled run cancels the
     * whole swap.
     */
    private void onSwapHands(PlayerSwapHandItemsEvent event) {
        Profile caster = getProfile(event.getPlayer());
        final AbstractLocation origin = caster.getLocation();

        // In this event getOffHandItem is the stack moving into the off hand. A sword swapped out
        // of the main hand therefore runs PRESS_F and PRESS_F_OFFHAND.
        final ItemStack offHand = event.getOffHandItem();
        final ItemStack mainHand = event.getMainHandItem();

        this.getPlugin().getItemManager().getItem(offHand).ifPresent(item -> {
            item.getSkills(SkillTriggers.PRESS_F).ifPresent(mechanics -> {
                final TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.PRESS_F, caster.getPlayerData(), origin, null, mechanics, true);
                if (triggeredSkill.getCancelled()) {
                    event.setCancelled(true);
                }
            });

            item.getSkills(ItemSkillTriggers.PRESS_F_OFFHAND).ifPresent(mechanics -> {
                final TriggeredSkill triggeredSkill = new TriggeredSkill(ItemSkillTriggers.PRESS_F_OFFHAND, caster.getPlayerData(), origin, null, mechanics, true);
                if (triggeredSkill.getCancelled()) {
                    event.setCancelled(true);
                }
            });
        });

        this.getPlugin().getItemManager().getItem(mainHand).ifPresent(item -> {
            item.getSkills(SkillTriggers.PRESS_F).ifPresent(mechanics -> {
                final TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.PRESS_F, caster.getPlayerData(), origin, null, mechanics, true);
                if (triggeredSkill.getCancelled()) {
                    event.setCancelled(true);
                }
            });

            item.getSkills(ItemSkillTriggers.PRESS_F_HAND).ifPresent(mechanics -> {
                final TriggeredSkill triggeredSkill = new TriggeredSkill(ItemSkillTriggers.PRESS_F_HAND, caster.getPlayerData(), origin, null, mechanics, true);
                if (triggeredSkill.getCancelled()) {
                    event.setCancelled(true);
                }
            });
        });
    }

    /**
     * Q and Ctrl+Q drops arrive as BLOCK_DIG packets. Their dig type is read from the first
     * dig-type field and matched against the main-hand Crucible item.
     */
    private void initProtocolLibDropListeners() {
        Protocol.subscribe(PacketType.Play.Client.BLOCK_DIG).handler((packet) -> {

            Player player = packet.getPlayer();
            EnumWrappers.PlayerDigType digType = packet.getPacket().getPlayerDigTypes().read(0);
            ItemStack itemStack = player.getInventory().getItemInMainHand();
            Optional<CrucibleItem> maybeItem = this.plugin.getItemManager().getItem(itemStack);
            if (maybeItem.isPresent()) {
                CrucibleItem citem = maybeItem.get();

                // A single-item drop runs PRESS_Q from the player's location; if that is
                // cancelled, the packet is dropped and the server never handles the drop.
                if (digType == EnumWrappers.PlayerDigType.DROP_ITEM) {
                    if (citem.hasSkills(SkillTriggers.PRESS_Q)) {
                        Profile caster = getProfile(player);
                        final AbstractLocation origin = BukkitAdapter.adapt(player.getLocation());
                        final TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.PRESS_Q, caster.getPlayerData(), origin, null, citem.getSkills(SkillTriggers.PRESS_Q).get(), false);
                        if (triggeredSkill.getCancelled()) {
                            packet.setCancelled(true);
                        }
                    }
                } else if (digType == EnumWrappers.PlayerDigType.DROP_ALL_ITEMS) {
                    if (citem.hasSkills(SkillTriggers.PRESS_CTRLQ)) {
                        Profile caster = getProfile(player);
                        final AbstractLocation origin = BukkitAdapter.adapt(player.getLocation());
                        final TriggeredSkill triggeredSkill = new TriggeredSkill(SkillTriggers.PRESS_CTRLQ, caster.getPlayerData(), origin, null, citem.getSkills(SkillTriggers.PRESS_CTRLQ).get(), false);
                        if (triggeredSkill.getCancelled()) {
                            packet.setCancelled(true);
                        }
                    }
                }
            }
        }).bindWith(this);
    }

    private void onArmorEquip(ArmorEquipEvent event) {
        // A missing armor type is logged with both pieces and stops the handler, since the slot
        // name is needed for the equip-slot variable.
        if (event.getType() == null) {
            MythicLogger.error("??? ArmorEquipEvent ArmorType null for item {0} {1}", event.getOldArmorPiece(), event.getNewArmorPiece());

            return;
        }

        // The outgoing piece is handled before the incoming one, so ARMOR_UNEQUIP mechanics run
        // before ARMOR_EQUIP when one piece replaces another.
        if (event.getOldArmorPiece() != null) {
            Optional<CrucibleItem> maybeItem = ((MythicCrucible) this.plugin).getItemManager().getItem(event.getOldArmorPiece());
            if (maybeItem.isPresent()) {
                // The metadata has the player data as caster and no trigger. The equip-slot and
                // equip-item variables tell the mechanics which slot and stack changed.
                SkillMetadata data = new SkillMetadataImpl(SkillTriggers.ARMOR_UNEQUIP, this.getProfile(event.getPlayer()).getPlayerData(), null);
                data.getVariables().putString("equip-slot", event.getType().toString());
                data.getVariables().putObject("equip-item", event.getOldArmorPiece());
                maybeItem.get().getSkills(SkillTriggers.ARMOR_UNEQUIP).ifPresent((mechanics) -> {
                    mechanics.forEach((skill) -> {
                        // Each mechanic is checked with usable and then executed directly. No
                        // cancellation path exists here, so the equip always goes ahead.
                        if (skill.usable(data)) {
                            skill.execute(data);
                        }
                    });
                });
            }
        }

        if (event.getNewArmorPiece() != null) {
            Optional<CrucibleItem> maybeItem = ((MythicCrucible) this.plugin).getItemManager().getItem(event.getNewArmorPiece());
            if (maybeItem.isPresent()) {
                SkillMetadata data = new SkillMetadataImpl(SkillTriggers.ARMOR_EQUIP, this.getProfile(event.getPlayer()).getPlayerData(), null);
                data.getVariables().putString("equip-slot", event.getType().toString());
                data.getVariables().putObject("equip-item", event.getNewArmorPiece());

                maybeItem.get().getSkills(SkillTriggers.ARMOR_EQUIP).ifPresent((mechanics) -> {
                    mechanics.forEach((skill) -> {
                        if (skill.usable(data)) {
                            skill.execute(data);
                        }
                    });
                });
            }
        }
    }

    /**
     * Reads both stacks by slot index, so the result does not depend on which slot is already
     * selected while the event runs.
     */
    private void onTriggerItemHeld(PlayerItemHeldEvent event) {
        ItemStack oldItem = event.getPlayer().getInventory().getItem(event.getPreviousSlot());
        ItemStack newItem = event.getPlayer().getInventory().getItem(event.getNewSlot());
        Profile profile = getProfile(event.getPlayer());

        // HELD for the new item runs before UNHELD for the old one, the opposite of the armor
        // order. Both use the fixed equip-slot value HAND.
        this.plugin.getItemManager().getItem(newItem).ifPresent((crucibleItem) -> {
            SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.HELD, this.getProfile(event.getPlayer()).getPlayerData(), null);
            data.getVariables().putString("equip-slot", "HAND");
            data.getVariables().putObject("equip-item", newItem);
            crucibleItem.getSkills(ItemSkillTriggers.HELD).ifPresent((mechanics) -> {
                mechanics.forEach((skill) -> {
                    // Held-slot mechanics are filtered with isUsableFromCaster, not with the
                    // usable check used for armor.
                    if (skill.isUsableFromCaster(data)) {
                        skill.execute(data);
                    }
                });
            });
        });

        this.plugin.getItemManager().getItem(oldItem).ifPresent((crucibleItem) -> {
            SkillMetadata data = new SkillMetadataImpl(ItemSkillTriggers.UNHELD, this.getProfile(event.getPlayer()).getPlayerData(), null);
            data.getVariables().putString("equip-slot", "HAND");
            data.getVariables().putObject("equip-item", oldItem);
            crucibleItem.getSkills(ItemSkillTriggers.UNHELD).ifPresent((mechanics) -> {
                mechanics.forEach((skill) -> {
                    if (skill.isUsableFromCaster(data)) {
                        skill.execute(data);
                    }
                });
            });
        });
    }
}
