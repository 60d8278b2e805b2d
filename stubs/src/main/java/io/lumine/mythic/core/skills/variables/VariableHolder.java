// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables;

/** Something that keeps variables. */
public interface VariableHolder {
    VariableRegistry getVariables();
}
