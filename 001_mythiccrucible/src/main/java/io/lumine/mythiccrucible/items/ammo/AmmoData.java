package io.lumine.mythiccrucible.items.ammo;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.Skill;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.Optional;

import lombok.Getter;

/**
 * Ammo settings of an item, read from its "Ammo" section:
 * Capacity (rounds a full item holds, default 1), ConsumeOnUse (whether the use trigger spends a
 * round, default true), Item (the item that reloads it: a host item name or a material; none means
 * it never reloads from the inventory) and EmptySkill (a skill cast when a use finds no round).
 */
public class AmmoData {
    @Getter private final int capacity;
    private final boolean consumeOnUse;
    @Getter private final Optional<String> ammoItem;
    private final Optional<String> ammoEmptySkillName;

    public AmmoData(CrucibleItem item) {
        MythicConfig config = item.getConfig().getNestedConfig("Ammo");
        this.capacity = Math.max(1, config.getInt("Capacity", 1));
        this.consumeOnUse = config.getBoolean("ConsumeOnUse", true);
        this.ammoItem = Optional.ofNullable(config.getString("Item", null));
        this.ammoEmptySkillName = Optional.ofNullable(config.getString("EmptySkill", null));
    }

    public boolean getConsumeAmmoOnUseTrigger() {
        return consumeOnUse;
    }

    /**
     * Looked up on each call, because the host's skills may load after the items.
     */
    public Optional<Skill> getAmmoEmptySkill() {
        if (ammoEmptySkillName.isEmpty()) {
            return Optional.empty();
        }
        return MythicBukkit.inst().getSkillManager().getSkill(ammoEmptySkillName.get());
    }
}
