/*
 * Reports the stack size in one slot of the caster's open inventory. The slot number comes from
 * the wildcard segment and is parsed as a PlaceholderInt. It is resolved against each context and
 * falls back to 0. applyToContainer fetches that slot from the view and returns its amount, with 0
 * for empty, air, missing or failed cases.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.skills.placeholders.PlaceholderInt;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.segments.types.ResolvedPlaceholderSegment;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.IntegerPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** {@code <open.container.slot.<n>.amount>}: stack amount at slot {@code n} of caster's open inventory. */
@MythicPlaceholder(
        placeholder = "open.container.slot.*.amount",
        usedPlaceholderArguments = -1
)
public class OpenContainerSlotAmountPlaceholder extends OpenContainerScopedPlaceholder<Integer> implements IntegerPlaceholder {

    /**
     * The field initializer runs after super(arguments) returns, so getResolver already sees this
     * placeholder's arguments.
     */
    private final ResolvedPlaceholderSegment<PlaceholderInt> slot = getResolver().<PlaceholderInt>segIndex(0)
            .listSource(SegmentSource.WILDCARD_ARGS)
            .segValueParser(PlaceholderInt::of)
            .defaultValue(PlaceholderInt.of("0"))
            .build().get();

    public OpenContainerSlotAmountPlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    protected Integer applyToContainer(@Nullable ContainerResolver.ContainerView view, PlaceholderContext ctx) {
        if (view == null) return 0;
        // The slot is resolved on every call with ctx, so it can change between evaluations.
        // Example: <open.container.slot.4.amount> with 16 arrows in slot 4 gives 16.
        int s = slot.getOrDefault(ctx, PlaceholderInt::get, 0);
        ItemStack stack = view.itemAt(s);
        // Null and air stacks report 0 rather than the amount of the air stack.
        return (stack == null || stack.getType().isAir()) ? 0 : stack.getAmount();
    }

    @Override protected Integer defaultValue() { return 0; }
}
