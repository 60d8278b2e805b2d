// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.core.config.Scope;

/** A whole-number property; numbers and numeric strings are read. */
public class IntProp extends Property<Integer> {

    public IntProp(Scope scope, String path, Integer def) {
        super(scope, path, def);
    }

    @Override
    protected Integer convert(Object raw) {
        if (raw instanceof Number n) return n.intValue();
        if (raw instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
