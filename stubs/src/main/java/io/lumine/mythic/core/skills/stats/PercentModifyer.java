// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.stats;

/** Marks a stat whose additive values are percentages. */
public interface PercentModifyer {
}
