// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables;

/** A typed value kept in a variable registry. */
public abstract class Variable {
    public abstract Object get();

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
