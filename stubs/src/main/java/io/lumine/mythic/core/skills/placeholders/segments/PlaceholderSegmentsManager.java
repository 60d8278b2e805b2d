// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.segments;

import io.lumine.mythic.core.skills.placeholders.segments.types.GenericPlaceholderSegment;

import java.util.List;

/** The arguments of one placeholder use: what the {@code *} segments matched, and the extra segments. */
public class PlaceholderSegmentsManager {
    private final List<GenericPlaceholderSegment> wildcardArgs;
    private final List<GenericPlaceholderSegment> extraArgs;

    public PlaceholderSegmentsManager(List<String> wildcard, List<String> extra) {
        this.wildcardArgs = wildcard.stream().map(GenericPlaceholderSegment::new).toList();
        this.extraArgs = extra.stream().map(GenericPlaceholderSegment::new).toList();
    }

    public List<GenericPlaceholderSegment> getWildcardArgs() {
        return wildcardArgs;
    }

    public List<GenericPlaceholderSegment> getExtraArgs() {
        return extraArgs;
    }

    public List<GenericPlaceholderSegment> get(SegmentSource source) {
        return source == SegmentSource.EXTRA_ARGS ? extraArgs : wildcardArgs;
    }
}
