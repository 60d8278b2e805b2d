// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.stats;

import io.lumine.mythic.api.config.MythicConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A stat read from the stat files: key, display name, base value and formatting. */
public class StatType {
    private final String key;
    private final String display;
    private final double baseValue;
    private final int rounding;
    private final String formatAdditive;
    private final String formatMultiply;
    private final String formatCompound;

    public StatType(String key, MythicConfig config) {
        this.key = key.toUpperCase();
        this.display = config.getString("Display", key);
        this.baseValue = config.getDouble("BaseValue", 0);
        this.rounding = config.getInt("Formatting.Rounding", 2);
        this.formatAdditive = config.getString("Formatting.Additive", "+<value> <name>");
        this.formatMultiply = config.getString("Formatting.Multiply", "+<value>% <name>");
        this.formatCompound = config.getString("Formatting.Compound", "x<value> <name>");
    }

    public String getKey() {
        return key;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public int getFormattingRounding() {
        return rounding;
    }

    /** The value as the stat's format for this modifier shows it ({@code <value>}, {@code <name>}). */
    public String getFormattedValue(StatModifierType type, Double value) {
        double v = value == null ? 0 : value;
        String fmt = switch (type == null ? StatModifierType.ADDITIVE : type) {
            case ADDITIVE -> formatAdditive;
            case ADDITIVE_MULTIPLIER -> formatMultiply;
            case COMPOUND_MULTIPLIER -> formatCompound;
        };
        if (type == StatModifierType.ADDITIVE_MULTIPLIER || (type == StatModifierType.ADDITIVE && this instanceof PercentModifyer)) {
            v = v * 100;
        }
        String num = BigDecimal.valueOf(v).setScale(Math.max(0, rounding), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return fmt.replace("<value>", num).replace("<name>", display);
    }

    @Override
    public String toString() {
        return key;
    }

    /** A stat whose additive values are percentages. */
    public static class Percent extends StatType implements PercentModifyer {
        public Percent(String key, MythicConfig config) {
            super(key, config);
        }
    }
}
