// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables;

import com.google.common.collect.ImmutableMap;
import io.lumine.mythic.core.skills.variables.types.NumberVariable;
import io.lumine.mythic.core.skills.variables.types.ObjectVariable;
import io.lumine.mythic.core.skills.variables.types.StringVariable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Named variables of a caster or a skill cast. */
public class VariableRegistry {
    private final Map<String, Variable> variables = new ConcurrentHashMap<>();

    public boolean has(String key) {
        return variables.containsKey(key);
    }

    public Variable get(String key) {
        return variables.get(key);
    }

    public String getString(String key) {
        Variable v = variables.get(key);
        return v == null ? null : String.valueOf(v.get());
    }

    public void put(String key, Variable variable) {
        if (variable == null) variables.remove(key);
        else variables.put(key, variable);
    }

    public void putString(String key, String value) {
        put(key, value == null ? null : new StringVariable(value));
    }

    public void putDouble(String key, double value) {
        put(key, new NumberVariable(value));
    }

    public void putFloat(String key, float value) {
        put(key, new NumberVariable(value));
    }

    public void putInt(String key, int value) {
        put(key, new NumberVariable(value));
    }

    public void putObject(String key, Object value) {
        put(key, value == null ? null : new ObjectVariable(value));
    }

    public void remove(String key) {
        variables.remove(key);
    }

    public void putAll(Map<String, Variable> all) {
        if (all != null) variables.putAll(all);
    }

    public ImmutableMap<String, Variable> asMap() {
        return ImmutableMap.copyOf(variables);
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
