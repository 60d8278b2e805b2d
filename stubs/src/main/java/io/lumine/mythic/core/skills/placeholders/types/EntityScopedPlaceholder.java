// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.types;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.placeholders.segments.PlaceholderSegmentsManager;

/**
 * A placeholder about an entity chosen by the scope it is written with: {@code caster.} (the
 * default), {@code target.} or {@code trigger.}.
 */
public abstract class EntityScopedPlaceholder<T> extends GenericPlaceholder<T> {

    /** The scope that picks the entity. */
    public enum Scope {
        CASTER, TARGET, TRIGGER
    }

    /** Finds the scoped entity in a context. */
    public interface EntityGetter {
        AbstractEntity get(PlaceholderContext context);
    }

    public static class EntityScopedPlaceholderArguments extends GenericPlaceholderArguments {
        public final Scope scope;

        public EntityScopedPlaceholderArguments(PlaceholderExecutor manager, String placeholder, MythicLineConfig config,
                                                PlaceholderSegmentsManager segments, Scope scope) {
            super(manager, placeholder, config, segments);
            this.scope = scope;
        }
    }

    protected final EntityGetter getEntity;

    public EntityScopedPlaceholder(EntityScopedPlaceholderArguments arguments) {
        super(arguments);
        Scope scope = arguments.scope == null ? Scope.CASTER : arguments.scope;
        this.getEntity = context -> entityFor(scope, context);
    }

    private static AbstractEntity entityFor(Scope scope, PlaceholderContext context) {
        PlaceholderMeta meta = context.meta();
        if (scope == Scope.TARGET && context.getTarget() != null) return context.getTarget();
        if (meta == null) return null;
        return switch (scope) {
            case CASTER -> meta.getCaster() == null ? null : meta.getCaster().getEntity();
            case TRIGGER -> meta.getTrigger();
            case TARGET -> meta instanceof SkillMetadata s && !s.getEntityTargets().isEmpty()
                    ? s.getEntityTargets().iterator().next() : meta.getTrigger();
        };
    }

    public abstract T applyToScope(PlaceholderContext context);

    @Override
    public T applyWithMetaKeywords(PlaceholderContext context) {
        if (getEntity.get(context) == null) return null;
        return applyToScope(context);
    }
}
