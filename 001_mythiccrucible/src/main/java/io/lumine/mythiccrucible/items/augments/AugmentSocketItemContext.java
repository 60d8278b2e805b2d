/*
 * Reads an item's `AugmentationSocket` config section once, at construction, into the socket type,
 * the maximum socket count and the parsed skill conditions. It keeps the manager, the item and the
 * section itself for later lookups, and none of these change after construction.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Lists;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;

import java.util.List;

import lombok.Getter;

public class AugmentSocketItemContext {

    @Getter private final ItemManager manager;
    @Getter private final CrucibleItem item;
    @Getter private final MythicConfig config;

    @Getter private String type;
    @Getter private int max;
    /**
     * Keeps an empty list unless the skill manager returns a non-null one, so the getter never
     * returns null.
     */
    @Getter private List<SkillCondition> conditions = Lists.newArrayList();

    public AugmentSocketItemContext(ItemManager manager, CrucibleItem item) {
        this.manager = manager;
        this.item = item;
        item.getMythicItem().getInternalName();
        this.config = item.getMythicItem().getConfig().getNestedConfig("AugmentationSocket");

        this.type = this.config.getString("Type");
        // Read without a default, unlike the remover's settings.
        this.max = this.config.getInt("MaxSockets");
        var conditions = MythicBukkit.inst().getSkillManager().getConditions(this.config.getStringList("Conditions"));

        if (conditions != null) {
            this.conditions = conditions;
        }
    }
}
