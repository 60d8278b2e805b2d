/*
 * Keeps one Profile per player in a concurrent map keyed by UUID and subscribes to Bukkit and
 * Mythic events so that each player's armor and main-hand weapon are re-parsed whenever their
 * equipment may have changed. Most handlers defer the reparse by one tick, so the inventory
 * already shows the event's result when it is read. getPlayerProfile creates profiles lazily and
 * parses their armor at once, and runTimerSkills walks every cached profile with a given timer
 * value. Each subscription is tied to this module through bindWith.
 */
package io.lumine.mythiccrucible.profiles;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.bukkit.events.MythicModifiedInventoryEvent;
import io.lumine.mythic.bukkit.events.MythicReloadedEvent;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Players;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorEquipEvent;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

public class ProfileManager extends ReloadableModule<MythicCrucible> {
   /**
    * Cleared on join and quit and filled lazily by getPlayerProfile. Iterators of this concurrent
    * map do not fail if entries are added or removed while runTimerSkills walks the values.
    */
   public Map<UUID, Profile> cachedPlayers = Maps.newConcurrentMap();
   /**
    * Filled in the static block and used only by the PlayerInteractEvent handler to spot a player
    * holding an armor piece, which a right-click can equip.
    */
   private static List<Material> armorMaterials;

   public ProfileManager(MythicCrucible core) {
      super(core, false);
      // Calling load from the constructor means every listener is registered as soon as the module
      // is built.
      this.load(core);
   }

   public void load(MythicCrucible core) {
      Events.subscribe(PlayerJoinEvent.class).handler((event) -> {
         // A profile left over from an earlier session is bound to the old player object.
         this.cachedPlayers.remove(event.getPlayer().getUniqueId());
         // The wait is the configured join delay in ticks, so equipment is parsed only after the
         // player has fully joined.
         Schedulers.sync().runLater(() -> {
            this.updatePlayerArmorDelayed(event.getPlayer());
         }, core.getConfiguration().getJoinEventDelay());
      }).bindWith(this);
      Events.subscribe(PlayerQuitEvent.class).handler((event) -> {
         // The removal waits 20 ticks and happens only if Bukkit no longer knows the UUID. If the
         // player reconnects within that second, the profile the join handler set up stays cached.
         Schedulers.sync().runLater(() -> {
            UUID uuid = event.getPlayer().getUniqueId();
            if (Bukkit.getPlayer(uuid) == null) {
               this.cachedPlayers.remove(uuid);
            }
         }, 20L);
      }).bindWith(this);
      Events.subscribe(MythicReloadedEvent.class).handler((event) -> {
         Schedulers.sync().runLater(() -> {
            // After a reload, armor is re-parsed at once for every online player, 20 ticks after
            // the reload event.
            Players.all().forEach(this::updatePlayerArmor);
         }, 20L);
      }).bindWith(this);
      Events.subscribe(MythicModifiedInventoryEvent.class).handler((event) -> {
         this.updatePlayerWeaponDelayed(event.getPlayer());
      }).bindWith(this);
      Events.subscribe(PlayerDeathEvent.class).handler((event) -> {
         this.updatePlayerArmorDelayed(event.getEntity());
      }).bindWith(this);
      Events.subscribe(ArmorEquipEvent.class).handler((event) -> {
         this.updatePlayerArmorDelayed(event.getPlayer());
      }).bindWith(this);
      Events.subscribe(PlayerRespawnEvent.class).handler((event) -> {
         this.updatePlayerArmorDelayed(event.getPlayer());
      }).bindWith(this);
      Events.subscribe(PlayerGameModeChangeEvent.class).handler((event) -> {
         this.updatePlayerArmorDelayed(event.getPlayer());
      }).bindWith(this);
      // The clicker is cast to Player, so this handler assumes only players raise inventory
      // interactions.
      Events.subscribe(InventoryInteractEvent.class).handler((event) -> {
         this.updatePlayerArmorDelayed((Player)event.getWhoClicked());
      }).bindWith(this);
      Events.subscribe(InventoryCloseEvent.class).handler((event) -> {
         // The update runs without delay because the inventory contents are already final when it
         // closes.
         this.updatePlayerArmor((Player)event.getPlayer());
      }).bindWith(this);
      Events.subscribe(PlayerItemBreakEvent.class).handler((event) -> {
         this.updatePlayerArmorDelayed((Player)event.getPlayer());
      }).bindWith(this);
      Events.subscribe(PlayerSwapHandItemsEvent.class).handler((event) -> {
         this.updatePlayerArmorDelayed((Player)event.getPlayer());
      }).bindWith(this);
      Events.subscribe(PlayerItemHeldEvent.class).handler((event) -> {
         this.updatePlayerWeaponDelayed((Player)event.getPlayer());
      }).bindWith(this);
      Events.subscribe(PlayerDropItemEvent.class).handler((event) -> {
         this.updatePlayerWeaponDelayed((Player)event.getPlayer());
      }).bindWith(this);
      // Only clicks on armor or hotbar slots trigger a reparse; clicks elsewhere cannot change
      // what is worn or held.
      Events.subscribe(InventoryClickEvent.class).filter((event) -> {
         return event.getSlotType() == InventoryType.SlotType.ARMOR || event.getSlotType() == InventoryType.SlotType.QUICKBAR;
      }).handler((event) -> {
         this.updatePlayerArmorDelayed((Player)event.getWhoClicked());
      }).bindWith(this);
      Events.subscribe(EntityPickupItemEvent.class).handler((event) -> {
         LivingEntity en = event.getEntity();
         if (en instanceof Player) {
            Player player = (Player)en;
            // Only an empty main hand matters, since the picked-up stack can land in the held slot
            // and become the weapon.
            if (player.getInventory().getItemInMainHand() == null || player.getInventory().getItemInMainHand().getType() == Material.AIR) {
               this.updatePlayerWeaponDelayed((Player)event.getEntity());
            }
         }

      }).bindWith(this);
      Events.subscribe(PlayerInteractEvent.class).handler((event) -> {
         // Holding armor suggests a right-click equip, so armor is re-read one tick later.
         if (armorMaterials.contains(event.getPlayer().getItemInHand().getType())) {
            this.updatePlayerArmorDelayed(event.getPlayer());
         }

         Action action = event.getAction();
         // Physical actions such as stepping on a pressure plate re-parse the weapon without the
         // one-tick delay.
         if (action == Action.PHYSICAL) {
            this.updatePlayerWeapon(event.getPlayer());
         }

      }).bindWith(this);
   }

   public void unload() {
   }

   /**
    * If no profile exists yet, getPlayerProfile parses armor while creating it, so armor is parsed
    * twice on that first call.
    */
   public void updatePlayerArmor(Player player) {
      MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Updating Armor");
      this.getPlayerProfile(player).parseArmor();
   }

   public void refreshPlayerArmor(Player player) {
      this.getPlayerProfile(player).refreshArmor();
   }

   public void updatePlayerArmorDelayed(Player player) {
      MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Updating Armor (Delayed)");
      // The one-tick delay lets the event finish changing the inventory before it is read. The
      // Player object is captured, not its UUID.
      Schedulers.sync().runLater(() -> {
         this.updatePlayerArmor(player);
      }, 1L);
   }

   public void clearPlayerWeapon(Player player) {
      // Only drops the held item and its ammo tracker; nothing is re-parsed.
      this.getPlayerProfile(player).clearWeapon();
   }

   public void clearPlayerWeaponDelayed(Player player) {
      Schedulers.sync().runLater(() -> {
         this.clearPlayerWeapon(player);
      }, 1L);
   }

   public void updatePlayerWeapon(Player player) {
      MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Updating Weapon");
      this.getPlayerProfile(player).parseWeapons();
   }

   public void updatePlayerWeaponDelayed(Player player) {
      MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Updating Weapon (Delayed)");
      Schedulers.sync().runLater(() -> {
         this.updatePlayerWeapon(player);
      }, 1L);
   }

   /**
    * On the first call for a UUID, a Profile is created, cached and parsed. That parse does
    * nothing until the profile's player data has loaded, and the profile's own load callback
    * parses again.
    */
   public Profile getPlayerProfile(Player player) {
      Profile cachedPlayer = (Profile)this.cachedPlayers.get(player.getUniqueId());
      if (cachedPlayer != null) {
         return cachedPlayer;
      } else {
         Profile profile = new Profile((MythicCrucible)this.getPlugin(), player);
         this.cachedPlayers.put(player.getUniqueId(), profile);
         profile.parseArmor();
         return profile;
      }
   }

   public Collection<Profile> getEquipmentProfiles() {
      // Returns the map's live values view, so later joins and quits show through it.
      return this.cachedPlayers.values();
   }

   public void runTimerSkills(long timer) {
      this.cachedPlayers.values().forEach((profile) -> {
         AbstractPlayer player = profile.getEntity().asPlayer();
         // tick prunes dead or invalid child entities before any timer skill runs.
         profile.tick();
         if (profile.hasTimerSkills()) {
            profile.runTimerSkills(player, timer);
         }

      });
   }

   static {
      // Twenty-four materials: the helmet, chestplate, leggings and boots of leather, chainmail,
      // iron, gold, diamond and netherite.
      armorMaterials = Arrays.asList(Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS, Material.CHAINMAIL_HELMET, Material.CHAINMAIL_CHESTPLATE, Material.CHAINMAIL_LEGGINGS, Material.CHAINMAIL_BOOTS, Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS, Material.GOLDEN_HELMET, Material.GOLDEN_CHESTPLATE, Material.GOLDEN_LEGGINGS, Material.GOLDEN_BOOTS, Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS, Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE, Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS);
   }
}
