/*
 * Returns the slot string recorded for the triggering item. ItemTriggerPlaceholder.getItemSlot
 * reads it from the skill variable item.slot or, failing that, from the item-slot metadata entry.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
    placeholder = "item.slot"
)
public class ItemSlotPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {
    
    public ItemSlotPlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Nullable
    @Override
    public String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        // Gives an empty string, not null, when the meta is null or neither the variable nor the
        // metadata holds a value.
        String itemSlot = ItemTriggerPlaceholder.getItemSlot(placeholderContext.meta());
        return itemSlot;
    }
}
