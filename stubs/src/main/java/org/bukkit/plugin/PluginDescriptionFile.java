// Stand-in for org.bukkit.plugin.PluginDescriptionFile (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.plugin;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a plugin.yml says: name, main class, version, dependencies and commands. */
public class PluginDescriptionFile {
    private final Map<String, Object> raw;
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(InputStream stream) {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // Errors here are IllegalArgumentException, where Bukkit throws the checked
        // InvalidDescriptionException.
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        this.raw = (Map<String, Object>) loaded;
        // This stub does no name check, while Bukkit rejects characters other than letters,
        // digits, space, underscore, dot and hyphen, and turns spaces into underscores.
        this.name = required("name");
        this.main = required("main");
        // A missing version becomes 1.0 here, while Bukkit rejects a file without one.
        this.version = String.valueOf(raw.getOrDefault("version", "1.0"));
        this.depend = list("depend");
        this.softDepend = list("softdepend");
        this.loadBefore = list("loadbefore");
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        if (raw.get("commands") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> cmds.put(String.valueOf(k),
                    v instanceof Map<?, ?> vm ? (Map<String, Object>) vm : new LinkedHashMap<>()));
        }
        this.commands = cmds;
    }

    private String required(String key) {
        Object v = raw.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return String.valueOf(v);
    }

    private List<String> list(String key) {
        Object v = raw.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
        else if (v != null) out.add(String.valueOf(v));
        return Collections.unmodifiableList(out);
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
