// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.players;

import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicTriggerEvent;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * The host's own player triggers: a player hitting an entity runs the player's ATTACK trigger
 * (the victim is the trigger), a player hit by an entity runs DAMAGED (the damager is the trigger).
 * Each fires MythicTriggerEvent for add-ons; a cancelled cast cancels the damage.
 */
public class PlayerTriggerListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Projectile p && p.getShooter() instanceof Entity shooter) damager = shooter;
        if (damager instanceof Player player) fire(event, player, SkillTriggers.ATTACK, event.getEntity());
        if (event.getEntity() instanceof Player player) fire(event, player, SkillTriggers.DAMAGED, damager);
    }

    private static void fire(EntityDamageByEntityEvent event, Player player, SkillTrigger cause, Entity trigger) {
        PlayerData data = MythicBukkit.inst().getPlayerManager().getProfile(player);
        SkillMetadataImpl meta = new SkillMetadataImpl(cause, data, BukkitAdapter.adapt(trigger));
        IParentSkill parent = () -> cause.name();
        Bukkit.getPluginManager().callEvent(new MythicTriggerEvent(meta, parent));
        if (meta.isCancelled()) event.setCancelled(true);
    }
}
