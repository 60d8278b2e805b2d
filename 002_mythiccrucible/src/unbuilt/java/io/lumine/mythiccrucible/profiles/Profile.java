/*
 * Tracks the crucible items a player has equipped: one EquippedItem per armor and off-hand slot in
 * the equipment map, and one for the main hand in heldSkills, with an optional ammo tracker for
 * the held item. Player data loads asynchronously, and until it arrives isValid is false and both
 * parse methods only log, so the load callback calls parseArmor itself. Each parse compares the
 * slot's current stack with the one stored before. An equal stack is only refreshed. A changed
 * stack is checked against destroy, slot restriction and level requirement before a new
 * EquippedItem is built from the old one. runSkills sends triggers to the held item and then to
 * the equipment, and the USE trigger spends ammo.
 */
package io.lumine.mythiccrucible.profiles;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.players.PlayerData;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.mechanics.MetaSkillMechanic;
import io.lumine.mythic.core.skills.stats.StatType;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.EquippedItem;
import io.lumine.mythiccrucible.items.SkillHolder;
import io.lumine.mythiccrucible.items.ammo.ItemAmmo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class Profile  {
   private final MythicCrucible plugin;
   private Player player;
   private PlayerData playerData;

   public boolean apLockout;
   private boolean dealingDamage;

   private int heldItemSlot;
   /**
    * The main-hand stack from the last weapon parse. parseWeapons compares it with equals to tell
    * whether the held item changed.
    */
   private ItemStack heldItemStack;
   private Optional<CrucibleItem> heldItem;
   /**
    * Read from the held item's ammo settings. When false, USE runs the held skills without
    * spending ammo or checking cooldowns first.
    */
   private boolean consumeAmmoOnUse;

   private EquippedItem heldSkills;
   /**
    * Holds only off-hand and armor slots. The main-hand item lives in heldSkills, so
    * getEquipment(HAND) is always empty.
    */
   private Map<EquipSlot, EquippedItem> equipment;
   private boolean hasTimerSkills = true;

   private boolean cancelBowShoot;
   private Optional<ItemAmmo> ammoTracker;
   private Map<SkillTrigger, Queue<SkillMechanic>> itemSkills;
   private Map<SkillTrigger, Boolean> itemSkillsInUse;

   /**
    * A concurrent set, pruned of dead or invalid entities on each tick.
    */
   private final transient Collection<AbstractEntity> children;

   protected int enchProtection;
   protected int enchFireProtection;

   public Profile(MythicCrucible plugin, Player player) {
      this.apLockout = false;
      this.dealingDamage = false;
      this.heldItemSlot = 0;
      this.heldItemStack = null;
      this.heldItem = Optional.empty();
      this.equipment = Maps.newConcurrentMap();
      this.hasTimerSkills = true;
      this.itemSkills = new HashMap();
      this.itemSkillsInUse = new HashMap();
      this.cancelBowShoot = false;
      this.ammoTracker = Optional.empty();
      this.consumeAmmoOnUse = true;
      this.children = Sets.newConcurrentHashSet();
      this.enchProtection = 0;
      this.enchFireProtection = 0;
      this.plugin = plugin;
      this.player = player;

      // Every field is set before this call, so the callback can parse armor the moment the data
      // arrives. thenAcceptSync runs the callback on the main thread. If no data comes back, the
      // profile stays invalid and every later parse is a no-op.
      MythicCrucible.core().getPlayerManager().awaitProfile(player).thenAcceptSync((maybeProfile) -> {
         if (maybeProfile.isPresent()) {
            MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Loaded profile for {0}", player.getName());
            this.playerData = (PlayerData)maybeProfile.get();
            this.parseArmor();
         } else {
            MythicLogger.error("Failed to load profile for {0}", player.getName());
         }

      });
   }

   public Player getPlayer() {
      return this.player;
   }

   public boolean isValid() {
      return this.playerData != null;
   }

   /**
    * Called by ProfileManager.runTimerSkills before timer skills run.
    */
   public void tick() {
      this.children.removeIf((child) -> {
         return child.isDead() || !child.isValid();
      });
   }

   public Optional<EquippedItem> getEquipment(EquipSlot slot) {
      return Optional.ofNullable((EquippedItem)this.equipment.get(slot));
   }

   /**
    * The five slots are parsed in order, then the weapon with updateStats false, so dirty stats
    * are recalculated once at the end instead of after each slot.
    */
   public void parseArmor() {
      if (!this.isValid()) {
         MythicLogger.debug(MythicLogger.DebugLevel.INFO, "CrucibleProfile not loaded yet for {0}", this.player.getName());
      } else {
         EntityEquipment ee = this.player.getEquipment();
         this.parseItemSkills(ee.getHelmet(), EquipSlot.HEAD);
         this.parseItemSkills(ee.getChestplate(), EquipSlot.CHEST);
         this.parseItemSkills(ee.getLeggings(), EquipSlot.LEGS);
         this.parseItemSkills(ee.getBoots(), EquipSlot.FEET);
         this.parseItemSkills(ee.getItemInOffHand(), EquipSlot.OFFHAND);
         this.parseWeapons(false);
         this.getPlayerData().getStatRegistry().updateDirtyStats();
      }
   }

   private void parseItemSkills(EquipSlot slot) {
      // Reads the slot through the abstract entity and adapts it back to a Bukkit stack before
      // delegating.
      AbstractItemStack aItem = (AbstractItemStack)slot.get(this.playerData.getEntity()).orElse(null);
      ItemStack item = (ItemStack)BukkitAdapter.adapt(aItem);
      this.parseItemSkills(item, slot);
   }

   private void parseItemSkills(ItemStack item, EquipSlot slot) {
      EquippedItem currentItem = (EquippedItem)this.equipment.get(slot);
      if (currentItem != null) {
         // When the stored item counts as equal to the slot's stack, only the stack reference is
         // swapped in. Its stats and skills are kept and nothing is re-checked.
         if (currentItem.equals(item)) {
            currentItem.setItemStack(item);
            return;
         }

         // The old entry is dropped first but kept in currentItem, so each branch below can clear
         // its stats or hand it to the replacement.
         this.equipment.remove(slot);
      }

      EquippedItem newItem;
      // A null stack or one without meta skips to the silent stat removal at the end.
      if (item != null && item.hasItemMeta()) {
         Optional<CrucibleItem> maybeItem = this.getPlugin().getItemManager().getItem(item);
         if (maybeItem.isPresent()) {
            CrucibleItem crucibleItem = (CrucibleItem)maybeItem.get();
            // A destroy item is emptied in place (type AIR, amount 0) and never registered.
            if (crucibleItem.isDestroy()) {
               item.setType(Material.AIR);
               item.setAmount(0);
               if (currentItem != null) {
                  currentItem.clearStats();
               }

               return;
            }

            // NONE means any slot is allowed. Otherwise the item must sit in exactly this slot, or
            // its requirement skill is cast and nothing is equipped.
            if (crucibleItem.getEquipSlot() != EquipSlot.NONE && crucibleItem.getEquipSlot() != slot) {
               if (currentItem != null) {
                  currentItem.clearStats();
               }

               if (crucibleItem.getEquipSlotRequirementSkill() != null) {
                  MythicBukkit.inst().getAPIHelper().castSkill(this.player, crucibleItem.getEquipSlotRequirementSkill());
               }

               return;
            }

            // A requirement of 0 switches the check off. For example, with a requirement of 10 and
            // a level of 7 under the item's key, the item is rejected and its requirement skill is
            // cast.
            if (crucibleItem.getLevelRequirement() != 0 && MythicBukkit.inst().getPlayerManager().getPlayerLevelProvider().getPlayerLevel(this.player.getUniqueId(), crucibleItem.getLevelRequirementKey()) < crucibleItem.getLevelRequirement()) {
               if (currentItem != null) {
                  currentItem.clearStats();
               }

               if (crucibleItem.getLevelRequirementSkill() != null) {
                  MythicBukkit.inst().getAPIHelper().castSkill(this.player, crucibleItem.getLevelRequirementSkill());
               }

               return;
            }

            // The previous EquippedItem is passed in so the new one can take over from it.
            newItem = new EquippedItem(this, crucibleItem, item, slot, currentItem);
            this.equipment.put(slot, newItem);
         } else if (currentItem != null) {
            currentItem.clearStats();
         }

         return;
      }

      // Stats of the previous item are removed from the registry one by one without a
      // recalculation, using the item as the source key. The other rejection paths call clearStats
      // instead.
      if (currentItem != null && currentItem.hasStats()) {
         Iterator statIterator = currentItem.getStats().keySet().iterator();

         while(statIterator.hasNext()) {
            StatType stat = (StatType)statIterator.next();
            this.getPlayerData().getStatRegistry().removeValueSilently(stat, currentItem);
         }
      }

   }

   /**
    * heldSkills and heldItemStack are left alone, so a later parse of the same stack takes the
    * equal-stack branch.
    */
   public void clearWeapon() {
      this.heldItem = Optional.empty();
      this.ammoTracker = Optional.empty();
   }

   public void parseWeapons() {
      this.parseWeapons(true);
   }

   public void parseWeapons(boolean updateStats) {
      if (!this.isValid()) {
         MythicLogger.debug(MythicLogger.DebugLevel.INFO, "CrucibleProfile not loaded yet for {0}", this.player.getName());
      } else {
         Player player = this.getPlayer();
         ItemStack item = player.getEquipment().getItemInMainHand();
         // Same stack as before: only the references in the profile and the held EquippedItem are
         // updated.
         if (this.heldItemStack != null && this.heldItemStack.equals(item)) {
            this.heldItemStack = item;
            if (this.heldSkills != null) {
               this.heldSkills.setItemStack(item);
            }

         } else {
            // The outgoing weapon's ammo is saved before the tracker is discarded.
            if (this.ammoTracker.isPresent()) {
               ((ItemAmmo)this.ammoTracker.get()).saveAmmo();
            }

            MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Parsing Weapon for {0}", player.getName());
            this.heldItemStack = item;
            // Held state is reset before the checks, so every rejection path leaves heldItem empty
            // and heldSkills null.
            this.heldItemSlot = this.getPlayer().getInventory().getHeldItemSlot();
            this.heldItem = Optional.empty();
            this.cancelBowShoot = false;
            this.ammoTracker = Optional.empty();
            EquippedItem currentItem = this.heldSkills;
            this.heldSkills = null;
            Optional<CrucibleItem> ci = MythicCrucible.inst().getItemManager().getItem(item);
            if (!ci.isPresent()) {
               if (currentItem != null) {
                  currentItem.clearStats();
               }

            } else {
               CrucibleItem crucibleItem = (CrucibleItem)ci.get();
               if (crucibleItem.isDestroy()) {
                  item.setType(Material.AIR);
                  item.setAmount(0);
                  if (currentItem != null) {
                     currentItem.clearStats();
                  }

               } else if (crucibleItem.getEquipSlot() != EquipSlot.NONE && crucibleItem.getEquipSlot() != EquipSlot.HAND) {
                  if (currentItem != null) {
                     currentItem.clearStats();
                  }

                  if (crucibleItem.getEquipSlotRequirementSkill() != null) {
                     MythicBukkit.inst().getAPIHelper().castSkill(player, crucibleItem.getEquipSlotRequirementSkill());
                  }

               } else if (crucibleItem.getLevelRequirement() != 0 && MythicBukkit.inst().getPlayerManager().getPlayerLevelProvider().getPlayerLevel(player.getUniqueId(), crucibleItem.getLevelRequirementKey()) < crucibleItem.getLevelRequirement()) {
                  if (currentItem != null) {
                     currentItem.clearStats();
                  }

                  if (crucibleItem.getLevelRequirementSkill() != null) {
                     MythicBukkit.inst().getAPIHelper().castSkill(player, crucibleItem.getLevelRequirementSkill());
                  }

               } else {
                  // Only this accepted branch sets heldItem and an ammo tracker and may update
                  // stats.
                  this.heldItem = ci;
                  this.heldSkills = new EquippedItem(this, crucibleItem, item, EquipSlot.HAND, currentItem);
                  if (((CrucibleItem)ci.get()).getUseAmmoSystem()) {
                     this.ammoTracker = Optional.of(new ItemAmmo(this, crucibleItem));
                     this.consumeAmmoOnUse = crucibleItem.getAmmo().getConsumeAmmoOnUseTrigger();
                  }

                  // parseArmor passes false and recalculates once for all slots itself.
                  if (updateStats) {
                     this.getPlayerData().getStatRegistry().updateDirtyStats();
                  }

               }
            }
         }
      }
   }

   public boolean runSkills(SkillTrigger cause, AbstractEntity trigger) {
      // Runs with no origin location and no metadata transformer.
      return this.runSkills(cause, (AbstractLocation)null, trigger, (Consumer)null);
   }

   public boolean runSkills(SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger) {
      return this.runSkills(cause, origin, trigger, (Consumer)null);
   }

   public boolean runSkills(SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
      // With a held item, USE runs only the held item's skills and returns their result; equipment
      // is skipped. Without a held item, USE falls through to the general path.
      if (cause == SkillTriggers.USE && this.heldSkills != null) {
         Queue mechanics = this.heldSkills.getSkills(cause);
         // ammo is only spent when none of the use skills is on cooldown
         if (this.ammoTracker.isPresent() && this.consumeAmmoOnUse) {
            // Every use mechanic is checked before ammo is spent, including the skill a meta
            // mechanic points to, so a use blocked by cooldown costs no ammo.
            Iterator mechanicIterator = mechanics.iterator();

            while(mechanicIterator.hasNext()) {
               SkillMechanic skill = (SkillMechanic)mechanicIterator.next();
               if (skill.onCooldown(this.playerData)) {
                  MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Item Use Failed: item uses ammo and skill on cooldown");
                  return false;
               }

               if (skill instanceof MetaSkillMechanic) {
                  MetaSkillMechanic metaSkill = (MetaSkillMechanic)skill;
                  if (metaSkill.getSkill().onCooldown(this.playerData)) {
                     MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Item Use Failed: item uses ammo and skill on cooldown 2");
                     return false;
                  }
               }
            }

            // One round is spent per use. When it fails, the item's empty skill, if set, runs with
            // the player as its only target and power 1.0, and the use reports false.
            if (!((ItemAmmo)this.ammoTracker.get()).useAmmo(1)) {
               ((ItemAmmo)this.ammoTracker.get()).getItemAmmoData().getAmmoEmptySkill().ifPresentOrElse((emptySkill) -> {
                  HashSet<AbstractEntity> targets = new HashSet();
                  targets.add(this.playerData.getEntity());
                  emptySkill.execute(cause, this.playerData, trigger, origin, targets, null, 1.0F);
               }, () -> {
                  MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Empty Skill for " + ((ItemAmmo)this.ammoTracker.get()).getItem().getMythicItem().getInternalName() + " is Not Available");
               });
               return false;
            }
         }

         MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Executing Ammo skill");
         return this.heldSkills.runSkills(this.playerData, cause, origin, trigger, transformer);
      }

      // For other triggers the held item runs first, then every equipment holder. Every holder
      // runs even after one returns true, and the result is true if any did.
      boolean cancel = false;
      if (this.heldSkills != null) {
         cancel = this.heldSkills.runSkills(this.playerData, cause, origin, trigger, transformer);
      }

      Iterator holderIterator = this.equipment.values().iterator();

      while(holderIterator.hasNext()) {
         SkillHolder holder = (SkillHolder)holderIterator.next();
         if (holder.runSkills(this.playerData, cause, origin, trigger, transformer)) {
            cancel = true;
         }
      }

      return cancel;
   }

   /**
    * Runs a parent skill with the given metadata through the same holders, in the same order,
    * without a result.
    */
   public void runSkills(IParentSkill parent, SkillMetadata data) {
      if (this.heldSkills != null) {
         this.heldSkills.runSkills(parent, data);
      }

      Iterator holderIterator = this.equipment.values().iterator();

      while(holderIterator.hasNext()) {
         SkillHolder holder = (SkillHolder)holderIterator.next();
         holder.runSkills(parent, data);
      }

   }

   public boolean hasTimerSkills() {
      return this.hasTimerSkills;
   }

   public void runTimerSkills(AbstractPlayer caster, long timer) {
      // Nothing runs for an offline caster. The held item goes first, then each equipment holder
      // that has timer skills.
      if (caster.isOnline()) {
         if (this.heldSkills != null && this.heldSkills.hasTimerSkills()) {
            this.heldSkills.runTimerSkills(this.playerData, timer);
         }

         this.equipment.values().forEach((holder) -> {
            if (holder.hasTimerSkills()) {
               holder.runTimerSkills(this.playerData, timer);
            }

         });
      }
   }

   public Optional<ItemAmmo> getAmmoTracker() {
      return this.ammoTracker;
   }

   public AbstractEntity getEntity() {
      // Before player data loads, the Bukkit player is adapted directly, so
      // ProfileManager.runTimerSkills can still get an entity.
      return this.playerData == null ? BukkitAdapter.adapt(this.player) : this.playerData.getEntity();
   }

   public AbstractLocation getLocation() {
      // Needs loaded player data; check isValid first.
      return this.playerData.getLocation();
   }

   public MythicCrucible getPlugin() {
      return this.plugin;
   }

   public PlayerData getPlayerData() {
      return this.playerData;
   }

   public Collection<AbstractEntity> getChildren() {
      return this.children;
   }
}
