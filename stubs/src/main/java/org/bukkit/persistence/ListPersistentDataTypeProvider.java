// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.persistence;

import java.util.ArrayList;
import java.util.List;

/** Builds list types over an element type; reached through {@link PersistentDataType#LIST}. */
public final class ListPersistentDataTypeProvider {

    ListPersistentDataTypeProvider() {
    }

    public ListPersistentDataType<Byte, Byte> bytes() { return listTypeFrom(PersistentDataType.BYTE); }
    public ListPersistentDataType<Short, Short> shorts() { return listTypeFrom(PersistentDataType.SHORT); }
    public ListPersistentDataType<Integer, Integer> integers() { return listTypeFrom(PersistentDataType.INTEGER); }
    public ListPersistentDataType<Long, Long> longs() { return listTypeFrom(PersistentDataType.LONG); }
    public ListPersistentDataType<Float, Float> floats() { return listTypeFrom(PersistentDataType.FLOAT); }
    public ListPersistentDataType<Double, Double> doubles() { return listTypeFrom(PersistentDataType.DOUBLE); }
    public ListPersistentDataType<Byte, Boolean> booleans() { return listTypeFrom(PersistentDataType.BOOLEAN); }
    public ListPersistentDataType<String, String> strings() { return listTypeFrom(PersistentDataType.STRING); }
    public ListPersistentDataType<byte[], byte[]> byteArrays() { return listTypeFrom(PersistentDataType.BYTE_ARRAY); }
    public ListPersistentDataType<int[], int[]> integerArrays() { return listTypeFrom(PersistentDataType.INTEGER_ARRAY); }
    public ListPersistentDataType<long[], long[]> longArrays() { return listTypeFrom(PersistentDataType.LONG_ARRAY); }

    public ListPersistentDataType<PersistentDataContainer, PersistentDataContainer> dataContainers() {
        return listTypeFrom(PersistentDataType.TAG_CONTAINER);
    }

    public <P, C> ListPersistentDataType<P, C> listTypeFrom(PersistentDataType<P, C> elementType) {
        return new ListType<>(elementType);
    }

    private record ListType<P, C>(PersistentDataType<P, C> elementType) implements ListPersistentDataType<P, C> {
        @SuppressWarnings("unchecked")
        public Class<List<P>> getPrimitiveType() { return (Class<List<P>>) (Class<?>) List.class; }

        @SuppressWarnings("unchecked")
        public Class<List<C>> getComplexType() { return (Class<List<C>>) (Class<?>) List.class; }

        public List<P> toPrimitive(List<C> complex, PersistentDataAdapterContext context) {
            List<P> out = new ArrayList<>(complex.size());
            for (C c : complex) out.add(elementType.toPrimitive(c, context));
            return out;
        }

        public List<C> fromPrimitive(List<P> primitive, PersistentDataAdapterContext context) {
            List<C> out = new ArrayList<>(primitive.size());
            for (P p : primitive) out.add(elementType.fromPrimitive(p, context));
            return out;
        }
    }
}
