/*
 * Resolves item.equip.slot by passing the context's meta to ItemTriggerPlaceholder's equip-slot
 * helper and returning its answer unchanged. No item stack is read here, so the value depends only
 * on what the trigger meta carries.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(placeholder = "item.equip.slot")
public class ItemEquipSlotPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {
    public ItemEquipSlotPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    public @Nullable String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        return ItemTriggerPlaceholder.getItemEquipSlot(placeholderContext.meta());
    }
}
