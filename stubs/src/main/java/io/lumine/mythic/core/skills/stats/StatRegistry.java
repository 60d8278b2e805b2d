// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.stats;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The stat values a caster gets from its sources, totalled per stat. */
public class StatRegistry {
    private final Map<StatType, Map<StatSource, Map<StatModifierType, Double>>> values = new ConcurrentHashMap<>();
    private final Map<StatType, Double> totals = new ConcurrentHashMap<>();
    private final java.util.Set<StatType> dirty = ConcurrentHashMap.newKeySet();

    public void putValueSilently(StatType stat, StatSource source, StatModifierType type, double value) {
        values.computeIfAbsent(stat, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(source, k -> new EnumMap<>(StatModifierType.class)).put(type, value);
        dirty.add(stat);
    }

    public void removeValueSilently(StatType stat, StatSource source) {
        Map<StatSource, Map<StatModifierType, Double>> m = values.get(stat);
        if (m != null && m.remove(source) != null) dirty.add(stat);
    }

    /** Recomputes the totals of changed stats: (base + additive) * (1 + multipliers) * compounds. */
    public void updateDirtyStats() {
        for (StatType stat : dirty) {
            double add = stat.getBaseValue(), mult = 0, compound = 1;
            for (Map<StatModifierType, Double> byType : values.getOrDefault(stat, Map.of()).values()) {
                add += byType.getOrDefault(StatModifierType.ADDITIVE, 0.0);
                mult += byType.getOrDefault(StatModifierType.ADDITIVE_MULTIPLIER, 0.0);
                if (byType.containsKey(StatModifierType.COMPOUND_MULTIPLIER)) compound *= 1 + byType.get(StatModifierType.COMPOUND_MULTIPLIER);
            }
            totals.put(stat, add * (1 + mult) * compound);
        }
        dirty.clear();
    }

    public double get(StatType stat) {
        return totals.getOrDefault(stat, stat.getBaseValue());
    }
}
