// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.YamlFiles;
import io.lumine.mythic.core.config.Scope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The names of the child nodes at a path (the top-level keys when the path is empty). */
public class NodeListProp extends Property<List<String>> {

    public NodeListProp(Scope scope, String path) {
        super(scope, path, List.of());
    }

    @Override
    protected List<String> convert(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) return null;
        List<String> keys = new ArrayList<>();
        for (Object key : map.keySet()) keys.add(String.valueOf(key));
        return keys;
    }

    /** The top-level node names of a YAML file. */
    public static List<String> getNodes(File file) {
        return new ArrayList<>(YamlFiles.load(file).keySet());
    }
}
