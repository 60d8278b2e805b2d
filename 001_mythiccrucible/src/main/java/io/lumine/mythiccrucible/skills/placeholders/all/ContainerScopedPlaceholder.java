package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;

import org.jetbrains.annotations.Nullable;

/**
 * Base of placeholders about the inventory of the scoped entity (caster, target, ...). Subclasses
 * read the view; every failure gives their default value.
 */
abstract class ContainerScopedPlaceholder<T> extends EntityScopedPlaceholder<T> {

    ContainerScopedPlaceholder(EntityScopedPlaceholderArguments arguments) {
        super(arguments);
    }

    @Override
    @Nullable
    public T applyToScope(PlaceholderContext placeholderContext) {
        try {
            AbstractEntity entity = getEntity.get(placeholderContext);
            if (entity == null) {
                return defaultValue();
            }
            return applyToContainer(ContainerResolver.resolve(entity), placeholderContext);
        } catch (Throwable ignored) {
            return defaultValue();
        }
    }

    /** {@code view} is null when the entity has no inventory. */
    protected abstract T applyToContainer(@Nullable ContainerResolver.ContainerView view, PlaceholderContext ctx);

    protected abstract T defaultValue();
}
