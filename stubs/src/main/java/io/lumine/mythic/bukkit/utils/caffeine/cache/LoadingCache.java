// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.caffeine.cache;

/** A cache that computes missing values with its loader. */
public final class LoadingCache<K, V> {
    private final com.github.benmanes.caffeine.cache.LoadingCache<K, V> cache;

    LoadingCache(com.github.benmanes.caffeine.cache.LoadingCache<K, V> cache) {
        this.cache = cache;
    }

    /** The value held for the key, or null; never loads. */
    public V getIfPresent(K key) {
        return cache.getIfPresent(key);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }
}
