// Stand-in for ModelEngine (ModelEngine), written from the plug-in's calls.
package com.ticxo.modelengine.api;

import com.ticxo.modelengine.api.model.ModeledEntity;
import org.bukkit.entity.Entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Entry point: the modeled entity (the set of models shown on an entity) per entity. */
public final class ModelEngineAPI {
    private static final Map<UUID, ModeledEntity> MODELED = new ConcurrentHashMap<>();

    private ModelEngineAPI() {
    }

    /** The entity's modeled entity, or null when it has none. */
    public static ModeledEntity getModeledEntity(Entity entity) {
        return entity == null ? null : MODELED.get(entity.getUniqueId());
    }

    public static ModeledEntity getOrCreateModeledEntity(Entity entity) {
        return MODELED.computeIfAbsent(entity.getUniqueId(), id -> new ModeledEntity(entity));
    }
}
