/*
 * Holds the settings of an item that removes augments, read from the item's `AugmentationRemover`
 * config section with defaults for every option except `Type` and `Conditions`. The item
 * constructor passes that section to the config constructor, which reads each key and hands them
 * to the field-by-field constructor. Values are exposed only through getters and are set just
 * once, at construction.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Lists;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.serialize.Percent;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.List;

import lombok.Getter;

public class AugmentRemoverItemContext {

    @Getter private String type;
    @Getter private Boolean consumeItem;
    @Getter private Boolean removeAll;
    @Getter private Boolean returnAugment;

    @Getter private Boolean destroySocket;

    @Getter private Percent successChance;
    @Getter private Percent destroyChance;
    @Getter private Percent returnChance;

    /**
     * Starts as an empty list and is replaced only by a non-null list, so the getter never returns
     * null.
     */
    @Getter private List<SkillCondition> conditions = Lists.newArrayList();

    public AugmentRemoverItemContext(CrucibleItem item) {
        // Reads only the nested `AugmentationRemover` section of the item's config.
        this(item.getMythicItem().getConfig().getNestedConfig("AugmentationRemover"));
    }

    public AugmentRemoverItemContext(MythicConfig config) {
        // Unset keys fall back to consume item, remove one, return augment and keep socket, with
        // success and return chances of `Percent.of(1.0)` and a destroy chance of
        // `Percent.of(0.0)`.
        this(
                config.getString("Type"),
                config.getBoolean("ConsumeItem", true),
                config.getBoolean("RemoveAll", false),
                config.getBoolean("ReturnAugment", true),
                config.getBoolean("DestroySocket", false),
                config.getPercent("SuccessChance", Percent.of(1.0)),
                config.getPercent("DestroyChance", Percent.of(0.0)),
                config.getPercent("ReturnChance", Percent.of(1.0)),
                MythicBukkit.inst().getSkillManager().getConditions(config.getStringList("Conditions"))
        );
    }

    /**
     * The flags arrive as primitives and are boxed into the `Boolean` fields, so those getters
     * never return null.
     */
    public AugmentRemoverItemContext(String type,
                                     boolean consumeItem,
                                     boolean removeAll,
                                     boolean returnAugment,
                                     boolean destroySocket,
                                     Percent successChance,
                                     Percent destroyChance,
                                     Percent returnChance,
                                     List<SkillCondition> conditions)
    {
        this.type = type;
        this.consumeItem = consumeItem;
        this.removeAll = removeAll;
        this.returnAugment = returnAugment;

        this.destroySocket = destroySocket;

        this.successChance = successChance;
        this.destroyChance = destroyChance;
        this.returnChance = returnChance;

        if(conditions != null) {
            this.conditions = conditions;
        }
    }
}
