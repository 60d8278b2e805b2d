// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.segments;

/** Where a placeholder argument comes from: the {@code *} segments, or the segments after the name. */
public enum SegmentSource {
    WILDCARD_ARGS, EXTRA_ARGS
}
