// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.segments.types;

/** One dotted segment of a placeholder name as written. */
public record GenericPlaceholderSegment(String key) {
}
