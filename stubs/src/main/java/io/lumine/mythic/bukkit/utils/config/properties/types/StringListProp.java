// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.core.config.Scope;

import java.util.ArrayList;
import java.util.List;

/** A list of text lines; a single scalar counts as a list of one. */
public class StringListProp extends Property<List<String>> {

    public StringListProp(Scope scope, String path, List<String> def) {
        super(scope, path, def);
    }

    @Override
    protected List<String> convert(Object raw) {
        if (raw instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object o : list) out.add(String.valueOf(o));
            return out;
        }
        if (raw instanceof java.util.Map) return null;
        return new ArrayList<>(List.of(String.valueOf(raw)));
    }
}
