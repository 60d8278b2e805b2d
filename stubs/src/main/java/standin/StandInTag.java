// Stand-in for the server's tags (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** A material tag decided by a test on the material name; every tag made is known by its key. */
public final class StandInTag implements Tag<Material> {
    private static final Map<NamespacedKey, StandInTag> ALL = new LinkedHashMap<>();
    private final NamespacedKey key;
    private final Set<Material> values;

    private StandInTag(NamespacedKey key, Set<Material> values) {
        this.key = key;
        this.values = Collections.unmodifiableSet(values);
    }

    /**
     * Membership here comes from a test on enum constant names and is fixed when the tag is made.
     * A real server's tags are read from data pack tag files.
     */
    public static Tag<Material> materials(String id, Predicate<String> byName) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) if (byName.test(m.name())) values.add(m);
        StandInTag tag = new StandInTag(NamespacedKey.minecraft(id), values);
        synchronized (ALL) {
            ALL.put(tag.key, tag);
        }
        return tag;
    }

    public static Tag<Material> get(NamespacedKey key) {
        Tag.DOORS.getKey();
        synchronized (ALL) {
            return ALL.get(key);
        }
    }

    public static List<Tag<Material>> all() {
        Tag.DOORS.getKey();
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    @Override
    public boolean isTagged(Material item) {
        return values.contains(item);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Tag{" + key + "}";
    }
}
