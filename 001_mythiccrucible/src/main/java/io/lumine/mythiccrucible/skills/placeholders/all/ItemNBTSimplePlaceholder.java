/*
 * Resolves item.nbt by asking the inherited entity-scoped NBT logic for an item of the scoped
 * entity with no equip slot given, then reading the NBT value from that item.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
        placeholder = "item.nbt",
        usedPlaceholderArguments = -1
)
public class ItemNBTSimplePlaceholder extends EntityItemNBTPlaceholder {
    public ItemNBTSimplePlaceholder(EntityScopedPlaceholder.EntityScopedPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    public @Nullable String applyToScope(PlaceholderContext placeholderContext) {
        // Passes null as the slot, so the choice of item is left entirely to the inherited
        // getItem.
        var item = getItem(placeholderContext, getEntity.get(placeholderContext), null);
        return getNBTString(item);
    }
}
