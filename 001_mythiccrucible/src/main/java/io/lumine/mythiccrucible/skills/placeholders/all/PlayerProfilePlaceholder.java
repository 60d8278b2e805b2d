/*
 * Base for entity-scoped placeholders whose value comes from a player's Crucible profile.
 * applyToScope resolves the scoped entity and returns null for non-players. For players it looks
 * up the Profile from the profile manager and passes it to the subclass's applyToProfile.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.profiles.Profile;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public abstract class PlayerProfilePlaceholder<T> extends EntityScopedPlaceholder<T> {

    public PlayerProfilePlaceholder(EntityScopedPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    @Nullable
    public T applyToScope(PlaceholderContext placeholderContext) {
        AbstractEntity entity = getEntity.get(placeholderContext);
        // Non-players give null. A subclass can override applyToScope to use another default, as
        // SetPiecesPlaceholder does with 0.
        if (!entity.isPlayer()) return null;

        // The cast to Player relies on the isPlayer check just above.
        Profile profile = MythicCrucible.inst().getProfileManager().getPlayerProfile((Player) entity.getBukkitEntity());
        return applyToProfile(profile, placeholderContext);
    }

    public abstract T applyToProfile(final Profile profile, final PlaceholderContext placeholderContext);
}
