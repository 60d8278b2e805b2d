// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables.types;

import io.lumine.mythic.core.skills.variables.Variable;

/** A number variable (int, float, double). */
public class NumberVariable extends Variable {
    private final Number value;

    public NumberVariable(Number value) {
        this.value = value;
    }

    @Override
    public Number get() {
        return value;
    }
}
