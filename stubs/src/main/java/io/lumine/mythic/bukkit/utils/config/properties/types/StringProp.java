// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.core.config.Scope;

/** A text property; other scalars are read as their text. */
public class StringProp extends Property<String> {

    public StringProp(Scope scope, String path, String def) {
        super(scope, path, def);
    }

    @Override
    protected String convert(Object raw) {
        if (raw instanceof java.util.Map || raw instanceof java.util.List) return null;
        return String.valueOf(raw);
    }
}
