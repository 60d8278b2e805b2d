// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.adapters;

/** Tells whether the block at a location matches a configured block type. */
public interface AbstractBlockMatcher {
}
