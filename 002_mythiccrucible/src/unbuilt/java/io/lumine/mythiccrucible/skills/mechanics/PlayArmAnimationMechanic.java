/*
 * Skill mechanic that makes a player caster play an arm animation by sending a vanilla animation
 * packet over the caster's NMS connection. The animation id is read once from the skill line when
 * the mechanic is built and reused on every cast.
 */
package io.lumine.mythiccrucible.skills.mechanics;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.INoTargetSkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;

import net.minecraft.server.v1_16_R3.PacketPlayOutAnimation;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayArmAnimationMechanic extends SkillMechanic implements INoTargetSkill {
	private int animation;

	public PlayArmAnimationMechanic(String line, MythicLineConfig mlc) {
		super(line, mlc);

		// Accepts "animation" or its alias "a", and falls back to 1 when neither is set.
		animation = mlc.getInteger(new String[] {"animation", "a"}, 1);
	}

	@Override
	public boolean cast(SkillMetadata data) {
		// Non-player casters return false before the Player and CraftPlayer casts below can fail.
		if(!data.getCaster().getEntity().isPlayer()) return false;

		Player player = (Player) data.getCaster().getEntity().getBukkitEntity();

		// The packet is built from the caster's own handle and sent on that same player's
		// connection.
		PacketPlayOutAnimation packet = new PacketPlayOutAnimation(((CraftPlayer) player).getHandle(), animation);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
		return true;
	}
}
