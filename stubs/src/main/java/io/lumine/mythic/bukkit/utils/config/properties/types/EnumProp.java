// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties.types;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.core.config.Scope;

import java.util.Locale;

/** An enum constant named in the config (case and '-'/' ' tolerant). */
public class EnumProp<E extends Enum<E>> extends Property<E> {
    private final Class<E> type;

    public EnumProp(Scope scope, Class<E> type, String path, E def) {
        super(scope, path, def);
        this.type = type;
    }

    @Override
    protected E convert(Object raw) {
        if (raw == null) return null;
        String name = String.valueOf(raw).trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected Object serialize(E value) {
        return value.name();
    }
}
