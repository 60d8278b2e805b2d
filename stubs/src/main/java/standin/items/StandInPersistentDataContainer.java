// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.ListPersistentDataType;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The stand-in container: keeps each value in its primitive form together with the primitive
 * type it was written with, copies values deeply on the way in and out, and compares by content.
 */
public class StandInPersistentDataContainer implements PersistentDataContainer {

    /** One stored value and the primitive type (and list element type) it was written with. */
    private record Entry(Object value, Class<?> primitive, Class<?> element) {
    }

    public static final PersistentDataAdapterContext CONTEXT = StandInPersistentDataContainer::new;

    private final Map<NamespacedKey, Entry> values = new LinkedHashMap<>();

    public StandInPersistentDataContainer() {
    }

    /** A deep copy of another container. */
    public StandInPersistentDataContainer(PersistentDataContainer other) {
        if (other != null) other.copyTo(this, true);
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Null key, type or value throws NullPointerException here, whereas the server API rejects
        // a null argument with IllegalArgumentException.
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        P primitive = type.toPrimitive(value, CONTEXT);
        if (primitive == null || !type.getPrimitiveType().isInstance(primitive)) {
            throw new IllegalArgumentException("The data type " + type + " gave a value of the wrong primitive type for " + key);
        }
        values.put(key, new Entry(deepCopy(primitive), type.getPrimitiveType(), elementPrimitive(type)));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = values.get(key);
        if (entry == null) return null;
        if (!matches(entry, type)) {
            throw new IllegalArgumentException("The value under " + key + " is not of type " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(deepCopy(entry.value())), CONTEXT);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        // Because has() is checked first, a value stored under another type gives the default
        // here, whereas the server's getOrDefault calls get() directly and so throws
        // IllegalArgumentException on a type mismatch.
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = values.get(key);
        return entry != null && matches(entry, type);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void copyTo(PersistentDataContainer other, boolean replace) {
        if (!(other instanceof StandInPersistentDataContainer target)) {
            for (Map.Entry<NamespacedKey, Entry> e : values.entrySet()) {
                if (replace || !other.has(e.getKey())) copyInto(other, e.getKey(), e.getValue());
            }
            return;
        }
        for (Map.Entry<NamespacedKey, Entry> e : values.entrySet()) {
            if (replace || !target.values.containsKey(e.getKey())) {
                Entry v = e.getValue();
                target.values.put(e.getKey(), new Entry(deepCopy(v.value()), v.primitive(), v.element()));
            }
        }
    }

    // writes one value into any container through the data type of its primitive class
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyInto(PersistentDataContainer other, NamespacedKey key, Entry entry) {
        PersistentDataType type = entry.primitive() == List.class
                ? PersistentDataType.LIST.listTypeFrom(typeOf(entry.element() == null ? String.class : entry.element()))
                : typeOf(entry.primitive());
        other.set(key, type, deepCopy(entry.value()));
    }

    private static PersistentDataType<?, ?> typeOf(Class<?> primitive) {
        for (PersistentDataType<?, ?> t : List.of(PersistentDataType.BYTE, PersistentDataType.SHORT, PersistentDataType.INTEGER,
                PersistentDataType.LONG, PersistentDataType.FLOAT, PersistentDataType.DOUBLE, PersistentDataType.STRING,
                PersistentDataType.BYTE_ARRAY, PersistentDataType.INTEGER_ARRAY, PersistentDataType.LONG_ARRAY,
                PersistentDataType.TAG_CONTAINER)) {
            if (t.getPrimitiveType().equals(primitive)) return t;
        }
        throw new IllegalArgumentException("No data type for " + primitive);
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return CONTEXT;
    }

    /** The raw primitive values by key (copies), used to serialize a container. */
    public Map<NamespacedKey, Object> rawValues() {
        Map<NamespacedKey, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, deepCopy(v.value())));
        return out;
    }

    /** Stores a raw primitive value as read back from serialized form. */
    public void putRaw(NamespacedKey key, Object primitive) {
        Class<?> element = null;
        if (primitive instanceof List<?> list && !list.isEmpty()) element = primitiveClass(list.get(0));
        values.put(key, new Entry(deepCopy(primitive), primitive instanceof List ? List.class : primitiveClass(primitive), element));
    }

    private static Class<?> primitiveClass(Object value) {
        return value instanceof PersistentDataContainer ? PersistentDataContainer.class : value.getClass();
    }

    private static boolean matches(Entry entry, PersistentDataType<?, ?> type) {
        if (!type.getPrimitiveType().equals(entry.primitive())) return false;
        Class<?> element = elementPrimitive(type);
        // an empty list was stored without knowing its element type: any list type reads it
        return element == null || entry.element() == null || element.equals(entry.element());
    }

    private static Class<?> elementPrimitive(PersistentDataType<?, ?> type) {
        return type instanceof ListPersistentDataType<?, ?> list ? list.elementType().getPrimitiveType() : null;
    }

    /** Copies arrays, lists and nested containers so no caller shares stored state. */
    static Object deepCopy(Object value) {
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        if (value instanceof PersistentDataContainer c) return new StandInPersistentDataContainer(c);
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) out.add(deepCopy(o));
            return out;
        }
        return value;
    }

    private static boolean deepEquals(Object a, Object b) {
        if (a instanceof List<?> la && b instanceof List<?> lb) {
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!deepEquals(la.get(i), lb.get(i))) return false;
            return true;
        }
        return Objects.deepEquals(a, b);
    }

    private static int deepHash(Object a) {
        if (a instanceof List<?> l) {
            int h = 1;
            for (Object o : l) h = 31 * h + deepHash(o);
            return h;
        }
        return Arrays.deepHashCode(new Object[] {a});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StandInPersistentDataContainer other)) return false;
        if (!values.keySet().equals(other.values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Entry> e : values.entrySet()) {
            if (!deepEquals(e.getValue().value(), other.values.get(e.getKey()).value())) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Entry> e : values.entrySet()) h += e.getKey().hashCode() ^ deepHash(e.getValue().value());
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(", ");
            Object val = v.value();
            sb.append(k).append('=').append(val instanceof byte[] b ? Arrays.toString(b)
                    : val instanceof int[] i ? Arrays.toString(i) : val instanceof long[] l ? Arrays.toString(l) : val);
        });
        return sb.append('}').toString();
    }
}
