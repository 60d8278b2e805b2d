// Stand-in for the server's registries (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A registry whose entries are either given (a lookup plus the list of all values) or built from
 * vanilla ids plus the entries the worlds' data packs define in
 * {@code <world>/datapacks/<pack>/data/<namespace>/<folder>/<id>.json}.
 */
public final class StandInRegistry<T> implements Registry<T> {
    /**
     * Values made from the factory are cached by key in `made`, but the set of known keys is found
     * again by rescanning the loaded worlds' data pack folders on every lookup or iteration. A
     * pack file added while running therefore shows up at once, unlike a real server, whose
     * registry contents are fixed when the data packs load.
     */
    private final Function<NamespacedKey, T> lookup;
    private final Supplier<List<T>> all;
    private final Function<NamespacedKey, T> factory;
    private final List<String> vanilla;
    private final String datapackFolder;
    private final Map<NamespacedKey, T> made = new LinkedHashMap<>();

    /** A registry over values the stand-in already has (a lookup and the list of all of them). */
    public static <T> StandInRegistry<T> of(Function<NamespacedKey, T> lookup, Supplier<List<T>> all) {
        return new StandInRegistry<>(lookup, all);
    }

    private StandInRegistry(Function<NamespacedKey, T> lookup, Supplier<List<T>> all) {
        this.lookup = lookup;
        this.all = all;
        this.factory = null;
        this.vanilla = List.of();
        this.datapackFolder = null;
    }

    public StandInRegistry(Function<NamespacedKey, T> factory, List<String> vanilla, String datapackFolder) {
        this.lookup = null;
        this.all = null;
        this.factory = factory;
        this.vanilla = vanilla;
        this.datapackFolder = datapackFolder;
    }

    @Override
    public synchronized T get(NamespacedKey key) {
        if (key == null) return null;
        if (lookup != null) return lookup.apply(key);
        if (!known(key)) return null;
        return made.computeIfAbsent(key, factory);
    }

    private boolean known(NamespacedKey key) {
        if (NamespacedKey.MINECRAFT.equals(key.getNamespace()) && vanilla.contains(key.getKey())) return true;
        for (File f : definitions()) {
            if (key.equals(keyOf(f))) return true;
        }
        return false;
    }

    private NamespacedKey keyOf(File json) {
        File folder = json.getParentFile();
        String namespace = folder.getParentFile().getName();
        String id = json.getName().substring(0, json.getName().length() - 5);
        return NamespacedKey.fromString(namespace + ":" + id);
    }

    /** Every definition file in the data packs of the loaded worlds. */
    private List<File> definitions() {
        List<File> out = new ArrayList<>();
        if (datapackFolder == null || Bukkit.getServer() == null) return out;
        for (World world : Bukkit.getServer().getWorlds()) {
            File[] packs = new File(world.getWorldFolder(), "datapacks").listFiles(File::isDirectory);
            if (packs == null) continue;
            for (File pack : packs) {
                File[] namespaces = new File(pack, "data").listFiles(File::isDirectory);
                if (namespaces == null) continue;
                for (File ns : namespaces) {
                    File[] files = new File(ns, datapackFolder).listFiles((d, n) -> n.endsWith(".json"));
                    if (files != null) out.addAll(List.of(files));
                }
            }
        }
        return out;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        if (all != null) return all.get().iterator();
        List<T> out = new ArrayList<>();
        for (String id : vanilla) out.add(get(NamespacedKey.minecraft(id)));
        for (File f : definitions()) {
            NamespacedKey key = keyOf(f);
            T value = key == null ? null : get(key);
            if (value != null && !out.contains(value)) out.add(value);
        }
        return out.iterator();
    }
}
