// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables.types;

import io.lumine.mythic.core.skills.variables.Variable;

/** A variable holding any object (an item stack, a block...). */
public class ObjectVariable extends Variable {
    private final Object value;

    public ObjectVariable(Object value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
