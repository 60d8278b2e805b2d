// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.adapters;

/** A player seen through the host's adapter layer. */
public interface AbstractPlayer extends AbstractEntity {
    boolean isOnline();
}
