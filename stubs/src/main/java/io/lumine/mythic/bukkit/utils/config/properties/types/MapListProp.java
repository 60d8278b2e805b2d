// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.core.config.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A list of maps (list entries that are no map are skipped). */
public class MapListProp extends Property<List<Map<?, ?>>> {

    public MapListProp(Scope scope, String path, List<Map<?, ?>> def) {
        super(scope, path, def);
    }

    @Override
    protected List<Map<?, ?>> convert(Object raw) {
        if (!(raw instanceof List<?> list)) return null;
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof Map<?, ?> map) out.add(map);
        }
        return out;
    }
}
