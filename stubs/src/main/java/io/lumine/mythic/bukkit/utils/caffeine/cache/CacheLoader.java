// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.caffeine.cache;

/** Computes the value for a key the cache does not hold. */
@FunctionalInterface
public interface CacheLoader<K, V> {

    V load(K key) throws Exception;
}
