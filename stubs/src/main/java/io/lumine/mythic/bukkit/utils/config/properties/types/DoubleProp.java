// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.core.config.Scope;

/** A decimal property; numbers and numeric strings are read. */
public class DoubleProp extends Property<Double> {

    public DoubleProp(Scope scope, String path, Double def) {
        super(scope, path, def);
    }

    @Override
    protected Double convert(Object raw) {
        if (raw instanceof Number n) return n.doubleValue();
        if (raw instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
