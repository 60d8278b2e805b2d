// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.persistence;

import java.util.ArrayList;
import java.util.List;

/** Builds list types over an element type; reached through {@link PersistentDataType#LIST}. */
public final class ListPersistentDataTypeProvider {

    ListPersistentDataTypeProvider() {
    }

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

        /**
         * This stub converts eagerly into a new list, while Bukkit returns a lazy transformed view
         * of the given list that converts on each access.
         */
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
