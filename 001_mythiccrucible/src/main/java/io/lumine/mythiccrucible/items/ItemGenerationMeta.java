package io.lumine.mythiccrucible.items;

import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.skills.stats.StatType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Per-stack data gathered while a stack is generated or its lore rebuilt: the rolled stats (with
 * their position inside their random range) and the augment slots with what fills them. It is
 * handed to lore templates and exposed to placeholders as the "item-generation-data" metadata.
 * Every field stays null when the stack has no such data.
 */
@Getter
@Setter
public class ItemGenerationMeta {
    private Map<StatType, Map<StatModifierType, Double>> itemStats;
    private LinkedHashMap<String, HashMap<String, Double>> itemRatios;
    private LinkedHashMap<UUID, String> itemAugmentSlots;
    private LinkedHashMap<UUID, String> itemAugmentSlotData;
}
