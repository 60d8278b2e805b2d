// Stand-in for org.bukkit.Registry (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import standin.StandInRegistry;

import java.util.List;

/** Server registries: look entries up by key. */
public interface Registry<T> extends Iterable<T> {
    Registry<Material> MATERIAL = StandInRegistry.of(key -> NamespacedKey.MINECRAFT.equals(key.getNamespace())
            ? Material.getMaterial(key.getKey().toUpperCase(java.util.Locale.ROOT)) : null,
            () -> List.of(Material.values()));

    /** Vanilla trim materials plus those the worlds' data packs define (data/<ns>/trim_material/<id>.json). */
    Registry<TrimMaterial> TRIM_MATERIAL = new StandInRegistry<>(TrimMaterial::new,
            List.of("quartz", "iron", "netherite", "redstone", "copper", "gold", "emerald", "diamond", "lapis", "amethyst", "resin"),
            "trim_material");

    /** Vanilla trim patterns plus those the worlds' data packs define (data/<ns>/trim_pattern/<id>.json). */
    Registry<TrimPattern> TRIM_PATTERN = new StandInRegistry<>(TrimPattern::new,
            List.of("coast", "dune", "eye", "host", "raiser", "rib", "sentry", "shaper", "silence", "snout", "spire", "tide",
                    "vex", "ward", "wayfinder", "wild", "flow", "bolt"),
            "trim_pattern");

    T get(NamespacedKey key);
}
