/*
 * Skill condition that passes when the skill's key-id variable matches a configured key, ignoring
 * case.
 */
package io.lumine.mythiccrucible.skills.conditions;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.conditions.ISkillMetaCondition;
import io.lumine.mythic.bukkit.events.MythicConditionLoadEvent;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.utils.annotations.MythicCondition;
import io.lumine.mythiccrucible.MythicCrucible;

@MythicCondition(name = "keyId", aliases = "mythicKeyId", description = "")
public class MythicKeyIdCondition implements ISkillMetaCondition {

    private String keyId;

    public MythicKeyIdCondition(MythicCrucible plugin, MythicConditionLoadEvent loader) {
        MythicLineConfig config = loader.getConfig();
        loader.getArgument();
        // Takes the first of key, id or keyid that is present; if none is set, keyId stays null
        // and an error is logged, but loading continues.
        this.keyId = config.getString(new String[] { "key", "id", "keyid" });
        if (keyId == null)
            MythicLogger.errorGenericConfig(config, "'key' attribute cannot be null");

    }

    @Override
    public boolean check(SkillMetadata data) {
        // Checking has first makes a missing variable a plain false; a null keyId also gives
        // false, since equalsIgnoreCase returns false for null.
        return data.getVariables().has("key-id") && data.getVariables().getString("key-id").equalsIgnoreCase(keyId);
    }

}
