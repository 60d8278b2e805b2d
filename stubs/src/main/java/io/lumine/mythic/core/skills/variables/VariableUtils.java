// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables;

import io.lumine.mythic.core.skills.variables.types.NumberVariable;
import io.lumine.mythic.core.skills.variables.types.StringVariable;

/** Builds variables from config text. */
public final class VariableUtils {
    private VariableUtils() {
    }

    /**
     * {@code int/5}, {@code float/1.5}, {@code double/2}, {@code string/text}; a value without a known
     * prefix is a number when it parses as one, else text.
     */
    public static Variable createVariableFromPrefixedValue(String value) {
        if (value == null) return new StringVariable("");
        int slash = value.indexOf('/');
        if (slash > 0) {
            String type = value.substring(0, slash).trim().toLowerCase();
            String rest = value.substring(slash + 1);
            try {
                switch (type) {
                    case "int", "integer" -> { return new NumberVariable(Integer.parseInt(rest.trim())); }
                    case "long" -> { return new NumberVariable(Long.parseLong(rest.trim())); }
                    case "float" -> { return new NumberVariable(Float.parseFloat(rest.trim())); }
                    case "double", "number" -> { return new NumberVariable(Double.parseDouble(rest.trim())); }
                    case "string", "str", "text" -> { return new StringVariable(rest); }
                    default -> { }
                }
            } catch (NumberFormatException e) {
                return new StringVariable(rest);
            }
        }
        try {
            if (value.trim().matches("-?\\d+")) return new NumberVariable(Integer.parseInt(value.trim()));
            return new NumberVariable(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return new StringVariable(value);
        }
    }
}
