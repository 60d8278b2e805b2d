/*
 * Holds a namespace and path pair that compares, hashes and prints as namespace:path. The
 * constructor replaces a null or empty namespace with the default, so a location built without a
 * namespace equals one built with the default namespace spelled out.
 */
package io.lumine.mythiccrucible.utils;

import java.util.Objects;

import lombok.Getter;

/**
 * A namespaced resource name such as "minecraft:block/stone". A missing or empty namespace means
 * "minecraft".
 */
@Getter
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace == null || namespace.isEmpty() ? "minecraft" : namespace;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        // The path may be null, so it is compared with Objects.equals; the namespace is never null
        // after construction.
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
