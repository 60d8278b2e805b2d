// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.caffeine.cache;

import java.time.Duration;

/** Cache builder; the library's own Caffeine does the caching. */
public final class Caffeine<K, V> {
    private final com.github.benmanes.caffeine.cache.Caffeine<Object, Object> builder;

    private Caffeine(com.github.benmanes.caffeine.cache.Caffeine<Object, Object> builder) {
        this.builder = builder;
    }

    public static Caffeine<Object, Object> newBuilder() {
        return new Caffeine<>(com.github.benmanes.caffeine.cache.Caffeine.newBuilder());
    }

    public Caffeine<K, V> maximumSize(long maximumSize) {
        builder.maximumSize(maximumSize);
        return this;
    }

    public Caffeine<K, V> expireAfterWrite(Duration duration) {
        builder.expireAfterWrite(duration);
        return this;
    }

    public <K1 extends K, V1 extends V> LoadingCache<K1, V1> build(CacheLoader<? super K1, V1> loader) {
        com.github.benmanes.caffeine.cache.LoadingCache<K1, V1> cache = builder.build(loader::load);
        return new LoadingCache<>(cache);
    }
}
