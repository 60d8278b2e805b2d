/*
 * Skill mechanic that, for player casters, writes a configured integer into the CustomModelData
 * NBT tag of the item held in the skill's "equip-item" variable.
 */
package io.lumine.mythiccrucible.skills.mechanics;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.INoTargetSkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.util.jnbt.IntTag;

import org.bukkit.inventory.ItemStack;

public class SetModelMechanic extends SkillMechanic implements INoTargetSkill {
	private int model;

	public SetModelMechanic(String line, MythicLineConfig mlc) {
		super(line, mlc);

		// Accepts "model" or "m" and defaults to 0.
		model = mlc.getInteger(new String[] {"model", "m"}, 0);
	}

	@Override
	public boolean cast(SkillMetadata data) {
		if(!data.getCaster().getEntity().isPlayer()) return false;

		// Without an "equip-item" variable, the cast changes nothing but still returns true.
		if(data.getVariables().has("equip-item")) {
			// The variable's value is cast to ItemStack, so a value of any other type throws
			// ClassCastException.
			ItemStack stack = (ItemStack) data.getVariables().get("equip-item").get();
			getPlugin().getVolatileCodeHandler().getItemHandler().addNBTData(stack, "CustomModelData", new IntTag(model));
		}

		return true;
	}
}
