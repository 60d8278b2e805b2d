// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.types;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.segments.PlaceholderSegmentResolver;
import io.lumine.mythic.core.skills.placeholders.segments.PlaceholderSegmentsManager;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.segments.types.ResolvedPlaceholderSegment;

/**
 * A placeholder built for one use ({@code <item.data.rarity{pretty=true}>}): its arguments are the
 * segments the name's {@code *} matched, the segments after the name, and the {@code {...}} options.
 */
public abstract class GenericPlaceholder<T> {

    /** What the host hands a placeholder when it builds it. */
    public static class GenericPlaceholderArguments {
        public final PlaceholderExecutor manager;
        public final String placeholder;
        public final MythicLineConfig config;
        public final PlaceholderSegmentsManager segments;

        public GenericPlaceholderArguments(PlaceholderExecutor manager, String placeholder, MythicLineConfig config,
                                           PlaceholderSegmentsManager segments) {
            this.manager = manager;
            this.placeholder = placeholder;
            this.config = config;
            this.segments = segments;
        }
    }

    protected final GenericPlaceholderArguments arguments;
    private final PlaceholderSegmentResolver resolver;

    public GenericPlaceholder(GenericPlaceholderArguments arguments) {
        this.arguments = arguments;
        this.resolver = new PlaceholderSegmentResolver(arguments.segments);
    }

    public PlaceholderSegmentsManager getPlaceholderSegmentsManager() {
        return arguments.segments;
    }

    public PlaceholderSegmentResolver getResolver() {
        return resolver;
    }

    /** The argument at this index as a placeholder string (null when missing). */
    public ResolvedPlaceholderSegment<PlaceholderString> getPlaceholderString(int index, SegmentSource source) {
        return resolver.<PlaceholderString>segIndex(index).listSource(source).segValueParser(PlaceholderString::of).build().get();
    }

    public abstract T applyWithMetaKeywords(PlaceholderContext context);

    /** The text this placeholder renders to in a context ("" when it yields nothing). */
    public String apply(PlaceholderContext context) {
        T value = applyWithMetaKeywords(context);
        return value == null ? "" : String.valueOf(value);
    }
}
