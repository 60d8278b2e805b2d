// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.compatibility;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.core.mobs.model.MobModel;

/** The host's bridge to the entity-model plug-in: builds entity models from config. */
public class AbstractModelEngineSupport {

    /**
     * The model a config section names under "Model" (with its options); the mob type is not
     * needed for furniture and may be null.
     */
    public MobModel createMobModel(Object mobType, MythicConfig config) {
        String modelId = config.getString("Model");
        if (modelId == null || modelId.isBlank()) throw new IllegalArgumentException("No Model given");
        return new MobModel(modelId, config);
    }
}
