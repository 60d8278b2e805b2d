/*
 * Returns the number of slots in the caster's open inventory from the view's size.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.IntegerPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** {@code <open.container.size>}: number of slots in the caster's currently-open inventory. */
@MythicPlaceholder(
        placeholder = "open.container.size"
)
public class OpenContainerSizePlaceholder extends OpenContainerScopedPlaceholder<Integer> implements IntegerPlaceholder {

    public OpenContainerSizePlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    protected Integer applyToContainer(@Nullable ContainerResolver.ContainerView view, PlaceholderContext ctx) {
        // A null view and the default value are both 0. A result of 0 therefore does not tell a
        // missing container apart from a failed evaluation.
        return view == null ? 0 : view.size();
    }

    @Override protected Integer defaultValue() { return 0; }
}
