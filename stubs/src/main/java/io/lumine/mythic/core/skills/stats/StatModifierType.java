// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.stats;

/** How a stat value combines with the others. */
public enum StatModifierType {
    ADDITIVE, ADDITIVE_MULTIPLIER, COMPOUND_MULTIPLIER;

    /** By name (also {@code +}, {@code mult}, {@code compound}); null when unknown. */
    public static StatModifierType get(String s) {
        if (s == null) return null;
        String n = s.trim().toUpperCase().replace('-', '_').replace(' ', '_');
        switch (n) {
            case "+", "ADD", "FLAT" -> { return ADDITIVE; }
            case "MULT", "MULTIPLY", "ADDITIVE_MULT", "PERCENT" -> { return ADDITIVE_MULTIPLIER; }
            case "COMPOUND", "COMPOUND_MULT" -> { return COMPOUND_MULTIPLIER; }
            default -> { }
        }
        for (StatModifierType t : values()) if (t.name().equals(n)) return t;
        return null;
    }
}
