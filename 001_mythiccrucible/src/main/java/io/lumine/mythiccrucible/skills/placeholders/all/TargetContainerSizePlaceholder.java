/*
 * Returns the number of slots in the container view supplied by the ContainerScopedPlaceholder
 * superclass.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.IntegerPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.jetbrains.annotations.Nullable;

/** {@code <container.size>}: number of slots in the target's inventory. */
@MythicPlaceholder(
        placeholder = "container.size"
)
public class TargetContainerSizePlaceholder extends ContainerScopedPlaceholder<Integer> implements IntegerPlaceholder {

    public TargetContainerSizePlaceholder(EntityScopedPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    protected Integer applyToContainer(@Nullable ContainerResolver.ContainerView view, PlaceholderContext ctx) {
        // A null view gives 0, which matches defaultValue, so a missing container and the default
        // look the same.
        return view == null ? 0 : view.size();
    }

    @Override protected Integer defaultValue() { return 0; }
}
