// Stand-in for ModelEngine (ModelEngine), written from the plug-in's calls.
package com.ticxo.modelengine.api.model;

import org.bukkit.entity.Entity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The models shown on one entity; destroy removes them all. */
public class ModeledEntity {
    private final Entity base;
    private final Set<String> models = Collections.synchronizedSet(new LinkedHashSet<>());
    private boolean saved;
    private boolean destroyed;

    public ModeledEntity(Entity base) {
        this.base = base;
    }

    /** Whether the models are stored with the entity (kept over restarts). */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /** Removes every model; the entity keeps this (empty) modeled entity for new models. */
    public void destroy() {
        models.clear();
        destroyed = true;
    }
}
