// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import io.lumine.mythic.core.skills.variables.Variable;
import io.lumine.mythic.core.skills.variables.VariableUtils;

/** The host's shared Gson. Variables are written in their prefixed text form (int/7, string/a), so a registry reads back. */
public final class MythicGson {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .registerTypeHierarchyAdapter(Variable.class, (JsonSerializer<Variable>) (v, type, ctx) -> new JsonPrimitive(prefixed(v)))
            .registerTypeHierarchyAdapter(Variable.class, (JsonDeserializer<Variable>) (json, type, ctx) -> VariableUtils.createVariableFromPrefixedValue(json.getAsString()))
            .create();

    private MythicGson() {
    }

    public static Gson get() {
        return GSON;
    }

    private static String prefixed(Variable variable) {
        Object value = variable.get();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return "int/" + value;
        if (value instanceof Long) return "long/" + value;
        if (value instanceof Float) return "float/" + value;
        if (value instanceof Number) return "double/" + value;
        return "string/" + value;
    }
}
