// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables.types;

import io.lumine.mythic.core.skills.variables.Variable;

/** A text variable. */
public class StringVariable extends Variable {
    private final String value;

    public StringVariable(String value) {
        this.value = value;
    }

    @Override
    public String get() {
        return value;
    }
}
