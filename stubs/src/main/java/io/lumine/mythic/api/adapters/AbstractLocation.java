// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.adapters;

/** A location seen through the host's adapter layer; the bukkit module implements it. */
public interface AbstractLocation {
}
