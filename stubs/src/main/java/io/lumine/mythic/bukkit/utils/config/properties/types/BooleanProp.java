// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.core.config.Scope;

/** A true/false property; "true"/"false" strings count too. */
public class BooleanProp extends Property<Boolean> {

    public BooleanProp(Scope scope, String path, Boolean def) {
        super(scope, path, def);
    }

    @Override
    protected Boolean convert(Object raw) {
        if (raw instanceof Boolean b) return b;
        if (raw instanceof String s) {
            if (s.trim().equalsIgnoreCase("true")) return true;
            if (s.trim().equalsIgnoreCase("false")) return false;
        }
        return null;
    }
}
