package io.lumine.mythiccrucible.items.equippables;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythiccrucible.MythicCrucible;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import lombok.Getter;

import org.bukkit.entity.Player;

/**
 * An extra equipment slot (a ring or amulet slot, say) beyond the vanilla ones. Items name it
 * with "EquipSlot: &lt;type&gt;". What a player wears in it is kept in one of the player's
 * variables, and the slot's conditions must pass for an item to be worn there.
 */
public class CustomEquippable extends EquipSlot {
    private final String type;
    @Getter private final String variableKey;
    @Getter private final Collection<SkillCondition> equipConditions;

    public CustomEquippable(String type, String variableKey, Collection<SkillCondition> equipConditions) {
        super(type);
        this.type = type;
        this.variableKey = variableKey;
        this.equipConditions = equipConditions == null ? Collections.emptyList() : equipConditions;
    }

    @Override
    public String getSlotToCheck() {
        return type;
    }

    /**
     * The item the player currently wears in this slot.
     */
    @Override
    public Optional<AbstractItemStack> get(AbstractEntity entity) {
        if (entity == null || !(entity.getBukkitEntity() instanceof Player player) || MythicCrucible.inst() == null) {
            return Optional.empty();
        }
        return MythicCrucible.inst().getProfileManager().getPlayerProfile(player)
                .getEquipment(this)
                .map(equipped -> equipped.getItemStack())
                .map(BukkitAdapter::adapt);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomEquippable other && other.type.equalsIgnoreCase(type);
    }

    @Override
    public int hashCode() {
        return type.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
