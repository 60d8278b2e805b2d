// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.segments;

import io.lumine.mythic.core.skills.placeholders.segments.types.GenericPlaceholderSegment;
import io.lumine.mythic.core.skills.placeholders.segments.types.ResolvedPlaceholderSegment;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/** Builds parsed arguments from a placeholder's segments: {@code segIndex(0).listSource(..).segValueParser(..).build()}. */
public class PlaceholderSegmentResolver {
    private final PlaceholderSegmentsManager segments;

    public PlaceholderSegmentResolver(PlaceholderSegmentsManager segments) {
        this.segments = segments;
    }

    public <T> Builder<T> segIndex(int index) {
        return new Builder<>(index, SegmentSource.WILDCARD_ARGS, null, s -> true, null);
    }

    /** One argument being described: which segment, how to check and parse it, its default. */
    public class Builder<T> {
        private final int index;
        private final SegmentSource source;
        private final Function<String, T> parser;
        private final Predicate<String> checker;
        private final T def;

        private Builder(int index, SegmentSource source, Function<String, T> parser, Predicate<String> checker, T def) {
            this.index = index;
            this.source = source;
            this.parser = parser;
            this.checker = checker;
            this.def = def;
        }

        public Builder<T> listSource(SegmentSource source) {
            return new Builder<>(index, source, parser, checker, def);
        }

        public <R> Builder<R> segValueParser(Function<String, R> parser) {
            return new Builder<>(index, source, parser, checker, null);
        }

        public Builder<T> segValueChecker(Predicate<String> checker) {
            return new Builder<>(index, source, parser, checker, def);
        }

        public Builder<T> defaultValue(T def) {
            return new Builder<>(index, source, parser, checker, def);
        }

        /** The parsed argument (the default when the segment is missing, fails the check or parses to null). */
        @SuppressWarnings("unchecked")
        public Optional<ResolvedPlaceholderSegment<T>> build() {
            List<GenericPlaceholderSegment> list = segments.get(source);
            T value = def;
            if (index < list.size()) {
                String raw = list.get(index).key();
                if (checker.test(raw)) {
                    T parsed = parser == null ? (T) raw : parser.apply(raw);
                    if (parsed != null) value = parsed;
                }
            }
            return Optional.of(new ResolvedPlaceholderSegment<>(value));
        }
    }
}
