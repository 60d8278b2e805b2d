// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.players;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.skills.stats.StatRegistry;
import io.lumine.mythic.core.skills.variables.PlayerVariableRegistry;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import java.util.UUID;

/** The host's profile of a player: a skill caster with stats and variables. */
public class PlayerData implements SkillCaster {
    private final UUID uuid;
    private final String name;
    private final StatRegistry statRegistry = new StatRegistry();
    private final PlayerVariableRegistry variables;
    private boolean usingDamageSkill;

    public PlayerData(Player player) {
        this.uuid = player.getUniqueId();
        this.name = player.getName();
        this.variables = new PlayerVariableRegistry(uuid);
    }

    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    @Override
    public AbstractEntity getEntity() {
        Player p = getPlayer();
        return p == null ? null : BukkitAdapter.adapt(p);
    }

    @Override
    public AbstractLocation getLocation() {
        Player p = getPlayer();
        return p == null ? null : BukkitAdapter.adapt(p.getLocation());
    }

    public StatRegistry getStatRegistry() {
        return statRegistry;
    }

    @Override
    public PlayerVariableRegistry getVariables() {
        return variables;
    }

    public boolean isUsingDamageSkill() {
        return usingDamageSkill;
    }

    @Override
    public String toString() {
        return name;
    }
}
