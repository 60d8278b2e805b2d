/*
 * Counts how many pieces of a named equipment set a player has, read from the player's profile.
 * The constructor rebuilds the set name from the placeholder's extra segments. It drops a final
 * "pieces" segment, so the name with or without that suffix finds the same set. At evaluation the
 * name is resolved, trimmed and looked up in the equipment set manager. The profile's count for
 * that set is returned.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.types.GenericPlaceholderSegment;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.IntegerPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.sets.EquipmentSet;
import io.lumine.mythiccrucible.profiles.Profile;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
        placeholder = "set",
        usedPlaceholderArguments = -1
)
public class SetPiecesPlaceholder extends PlayerProfilePlaceholder<Integer> implements IntegerPlaceholder {

    private final PlaceholderString setKey;

    public SetPiecesPlaceholder(EntityScopedPlaceholderArguments arguments) {
        super(arguments);

        final List<GenericPlaceholderSegment> segments = this.getPlaceholderSegmentsManager().getExtraArgs();
        final String[] keySegments = segments.stream().map(GenericPlaceholderSegment::key).toArray(String[]::new);

        // Example: segments [dragon, armor, pieces] give "dragon.armor", [dragon, armor] give
        // "dragon.armor" too, and a lone [pieces] gives "", which later reads as 0.
        final String input = (keySegments.length > 0 && "pieces".equals(keySegments[keySegments.length - 1]))
                ? String.join(".", Arrays.copyOf(keySegments, keySegments.length - 1))
                : String.join(".", keySegments);

        // Kept as a PlaceholderString and resolved against each context at evaluation time, not
        // fixed at construction.
        this.setKey = PlaceholderString.of(input);
    }

    @Override
    @Nullable
    public Integer applyToScope(PlaceholderContext placeholderContext) {
        AbstractEntity entity = getEntity.get(placeholderContext);
        if (!entity.isPlayer()) return 0;

        Profile profile = MythicCrucible.inst().getProfileManager().getPlayerProfile((Player) entity.getBukkitEntity());
        return this.applyToProfile(profile, placeholderContext);
    }

    @Override
    public Integer applyToProfile(final Profile profile, final PlaceholderContext placeholderContext) {
        final String resolved = setKey.get(placeholderContext);
        // A missing or blank name, an unknown set and a set the player has no pieces of all give
        // 0.
        if (resolved == null) return 0;

        final String key = resolved.trim();
        if (key.isEmpty()) return 0;

        final Optional<EquipmentSet> set = profile.getPlugin().getItemManager().getEquipmentSetManager().getEquipmentSet(key);
        if (set.isEmpty()) return 0;

        // The profile's sets map is keyed by the EquipmentSet object, so the name is first turned
        // into that set.
        return profile.getSets().getOrDefault(set.get(), 0);
    }

}
