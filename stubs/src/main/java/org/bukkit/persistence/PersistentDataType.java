// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.persistence;

import java.util.List;

/** Converts a complex value to one of the primitive types a container stores, and back. */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Short, Short> SHORT = new PrimitivePersistentDataType<>(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new PrimitivePersistentDataType<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PrimitivePersistentDataType<>(byte[].class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new PrimitivePersistentDataType<>(int[].class);
    PersistentDataType<long[], long[]> LONG_ARRAY = new PrimitivePersistentDataType<>(long[].class);
    PersistentDataType<PersistentDataContainer, PersistentDataContainer> TAG_CONTAINER =
            new PrimitivePersistentDataType<>(PersistentDataContainer.class);

    /** Booleans are kept as a byte: 1 for true, 0 for false. */
    PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() {
        public Class<Byte> getPrimitiveType() { return Byte.class; }
        public Class<Boolean> getComplexType() { return Boolean.class; }
        public Byte toPrimitive(Boolean complex, PersistentDataAdapterContext context) { return (byte) (complex ? 1 : 0); }
        public Boolean fromPrimitive(Byte primitive, PersistentDataAdapterContext context) { return primitive != 0; }
    };

    /** Factory for list types: {@code PersistentDataType.LIST.strings()} and so on. */
    ListPersistentDataTypeProvider LIST = new ListPersistentDataTypeProvider();

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /** A type whose primitive and complex forms are the same. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        protected PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        public Class<P> getPrimitiveType() { return type; }

        public Class<P> getComplexType() { return type; }

        public P toPrimitive(P complex, PersistentDataAdapterContext context) { return complex; }

        public P fromPrimitive(P primitive, PersistentDataAdapterContext context) { return primitive; }

        @Override
        public String toString() { return "PersistentDataType[" + type.getSimpleName() + "]"; }
    }
}
