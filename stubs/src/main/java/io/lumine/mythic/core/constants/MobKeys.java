// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.constants;

import com.google.gson.reflect.TypeToken;
import io.lumine.mythic.core.utils.MythicGson;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataType;

import java.lang.reflect.Type;
import java.util.HashMap;

/** The host's data keys for levels and stats. */
public final class MobKeys {
    private MobKeys() {
    }

    public static final NamespacedKey LEVEL = new NamespacedKey(ItemKeys.NAMESPACE, "level");
    public static final NamespacedKey STATS = new NamespacedKey(ItemKeys.NAMESPACE, "stats");
    public static final NamespacedKey STAT_RATIOS = new NamespacedKey(ItemKeys.NAMESPACE, "stat_ratios");

    /** Stat values per stat and modifier ({@code {"DAMAGE":{"ADDITIVE":5.0}}}), stored as JSON text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final PersistentDataType<String, HashMap<String, HashMap<String, Double>>> STAT_FIELD_ITEMS = new PersistentDataType<>() {
        private final Type type = new TypeToken<HashMap<String, HashMap<String, Double>>>() {
        }.getType();

        @Override
        public Class<String> getPrimitiveType() {
            return String.class;
        }

        @Override
        public Class<HashMap<String, HashMap<String, Double>>> getComplexType() {
            return (Class) HashMap.class;
        }

        @Override
        public String toPrimitive(HashMap<String, HashMap<String, Double>> complex, PersistentDataAdapterContext context) {
            return MythicGson.get().toJson(complex, type);
        }

        @Override
        public HashMap<String, HashMap<String, Double>> fromPrimitive(String primitive, PersistentDataAdapterContext context) {
            return MythicGson.get().fromJson(primitive, type);
        }
    };
}
