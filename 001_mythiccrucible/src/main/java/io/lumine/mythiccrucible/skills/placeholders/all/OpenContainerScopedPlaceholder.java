/*
 * Base for placeholders that read the caster's currently open inventory. applyWithMetaKeywords
 * takes the caster's entity from the placeholder meta and asks ContainerResolver.resolveOpen for a
 * view. It then hands that view to the subclass's applyToContainer. Missing meta or a missing
 * caster gives the subclass's defaultValue, and so does any Throwable thrown on the way.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Open-container analog of {@code ContainerScopedPlaceholder}: scopes by the caster's currently-open inventory. */
abstract class OpenContainerScopedPlaceholder<T> extends GenericPlaceholder<T> {

    OpenContainerScopedPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    @Nullable
    public T applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        try {
            if (placeholderContext.meta() == null || placeholderContext.meta().getCaster() == null) {
                return defaultValue();
            }

            AbstractEntity entity = placeholderContext.meta().getCaster().getEntity();
            ContainerResolver.ContainerView view = ContainerResolver.resolveOpen(entity);
            return applyToContainer(view, placeholderContext);

        } catch (Throwable ignored) {
            return defaultValue();
        }
    }

    /** {@code view} may be {@code null}. */
    protected abstract T applyToContainer(@Nullable ContainerResolver.ContainerView view, PlaceholderContext ctx);

    /**
     * Value returned when there is no caster or evaluation throws; each subclass picks its own,
     * such as 0 or "".
     */
    protected abstract T defaultValue();
}
