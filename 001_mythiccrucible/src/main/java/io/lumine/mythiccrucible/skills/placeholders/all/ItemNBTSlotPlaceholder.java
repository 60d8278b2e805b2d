/*
 * Resolves item.<slot>.nbt like the simple form but for a named equip slot: the slot is parsed
 * once from the wildcard segment, and each call fetches that slot's item on the scoped entity and
 * reads its NBT value through the inherited helpers.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
        placeholder = "item.*.nbt",
        usedPlaceholderArguments = -1
)
public class ItemNBTSlotPlaceholder extends EntityItemNBTPlaceholder {
    /**
     * Parsed at construction with EquipSlot.of, so the slot is fixed for the placeholder's
     * lifetime and is not re-evaluated per context.
     */
    protected final EquipSlot equipSlot = getResolver().segIndex(0)
            .listSource(SegmentSource.WILDCARD_ARGS)
            .segValueParser(EquipSlot::of)
            .build()
            .get()
            .value();

    public ItemNBTSlotPlaceholder(EntityScopedPlaceholder.EntityScopedPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    public @Nullable String applyToScope(PlaceholderContext placeholderContext) {
        var item = getItem(placeholderContext, getEntity.get(placeholderContext), equipSlot);
        return getNBTString(item);
    }
}
