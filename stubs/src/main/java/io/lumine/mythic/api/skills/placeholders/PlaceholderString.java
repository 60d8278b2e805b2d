// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills.placeholders;

import io.lumine.mythic.api.adapters.AbstractEntity;

import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import org.bukkit.inventory.ItemStack;

import java.util.List;

/**
 * A text with {@code <name>} placeholders. The text is split into literal parts and the
 * placeholders the host knows (unknown {@code <...>} stay as written); each get resolves them.
 */
public class PlaceholderString {
    private final String raw;
    private List<Object> parts;
    private int parsedVersion = -1;

    protected PlaceholderString(String raw) {
        this.raw = raw == null ? "" : raw;
    }

    public static PlaceholderString of(String raw) {
        return new PlaceholderString(raw);
    }

    private List<Object> parts() {
        int version = PlaceholderExecutor.getRegistryVersion();
        if (parts == null || parsedVersion != version) {
            parts = PlaceholderExecutor.parse(raw);
            parsedVersion = version;
        }
        return parts;
    }

    public String get() {
        return get(new PlaceholderContext(null, null));
    }

    public String get(PlaceholderMeta meta) {
        return get(new PlaceholderContext(meta, null));
    }

    public String get(PlaceholderMeta meta, ItemStack item) {
        return get(new PlaceholderContext(meta, item));
    }

    public String get(PlaceholderMeta meta, AbstractEntity target) {
        return get(new PlaceholderContext(meta, null, target));
    }

    public String get(PlaceholderContext context) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts()) {
            if (part instanceof String s) out.append(s);
            else out.append(((PlaceholderExecutor.ResolvedPlaceholder) part).apply(context));
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return raw;
    }
}
