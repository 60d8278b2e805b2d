// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cause that makes skills fire ({@code ~onUse}). Triggers are equal by name; every created
 * trigger is registered so {@link #get(String)} finds it by name or alias.
 */
public class SkillTrigger {
    private static final Map<String, SkillTrigger> REGISTRY = new ConcurrentHashMap<>();

    private final String name;
    private final String[] aliases;

    public SkillTrigger(String name, String... aliases) {
        this.name = name.toUpperCase();
        this.aliases = aliases;
        REGISTRY.putIfAbsent(normalize(name), this);
        for (String a : aliases) REGISTRY.putIfAbsent(normalize(a), this);
    }

    public static SkillTrigger create(String name, String... aliases) {
        SkillTrigger existing = REGISTRY.get(normalize(name));
        return existing != null ? existing : new SkillTrigger(name, aliases);
    }

    private static String normalize(String s) {
        return s.toUpperCase().replace("_", "").replace("-", "").trim();
    }

    /** The trigger with this name or alias ({@code ON} prefix optional), or null. */
    public static SkillTrigger get(String name) {
        if (name == null) return null;
        String n = normalize(name);
        SkillTrigger t = REGISTRY.get(n);
        if (t == null && n.startsWith("ON")) t = REGISTRY.get(n.substring(2));
        return t;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkillTrigger t && normalize(t.name).equals(normalize(name));
    }

    @Override
    public int hashCode() {
        return normalize(name).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
