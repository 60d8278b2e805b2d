// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.mobs.model;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicConfig;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** A model (from a model plug-in) to put on an entity, read from a config's {@code Model} key. */
public class MobModel {
    public static final NamespacedKey MODEL = new NamespacedKey(io.lumine.mythic.core.constants.ItemKeys.NAMESPACE, "model");
    private final String modelId;

    public MobModel(String modelId) {
        this.modelId = modelId;
    }

    public MobModel(String modelId, MythicConfig config) {
        this(modelId);
    }

    /** Puts the model on the entity (recorded on the entity under the host namespace). */
    public void apply(AbstractEntity entity) {
        if (entity == null || modelId == null) return;
        entity.getDataContainer().set(MODEL, PersistentDataType.STRING, modelId);
        com.ticxo.modelengine.api.ModelEngineAPI.getOrCreateModeledEntity(entity.getBukkitEntity());
    }
}
