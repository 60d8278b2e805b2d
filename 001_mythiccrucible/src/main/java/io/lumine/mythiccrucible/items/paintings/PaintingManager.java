/*
 * Keeps valid painting contexts in a concurrent map keyed by variant name. Registering drops
 * invalid contexts and replaces any earlier entry under the same key.
 */
package io.lumine.mythiccrucible.items.paintings;

import com.google.common.collect.Maps;

import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;

/**
 * Registry of Crucible painting items keyed by their variant name (the
 * lowercased Crucible item internal name).
 */
public class PaintingManager {
    private final MythicCrucible plugin;
    @Getter private final Map<String, PaintingItemContext> paintings = Maps.newConcurrentMap();

    public PaintingManager(MythicCrucible plugin) {
        this.plugin = plugin;
    }

    public void register(CrucibleItem item, PaintingItemContext context) {
        if (!context.isValid()) return;
        this.paintings.put(context.variantName(), context);
    }

    /**
     * Expects the lowercased key that register stored, so a mixed-case internal name will not
     * match.
     */
    public void unregister(String variantName) {
        this.paintings.remove(variantName);
    }

    public Collection<PaintingItemContext> getAll() {
        // Returns the map's live values view, so later registrations and clears show through it.
        return this.paintings.values();
    }

    public void clear() {
        this.paintings.clear();
    }
}
