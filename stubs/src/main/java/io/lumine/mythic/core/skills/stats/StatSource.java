// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.stats;

/** Something that contributes stat values (an item, a set bonus...). */
public interface StatSource {
}
