// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.menu;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Registry of custom button functions menus may name (case-insensitive). */
public class MenuManager {
    private final Map<String, Supplier<? extends ButtonFunction>> functions = new ConcurrentHashMap<>();

    public void registerCustomButtonFunction(String[] names, Supplier<? extends ButtonFunction> factory) {
        for (String name : names) functions.put(name.toLowerCase(Locale.ROOT), factory);
    }

    /** A new function instance for a button naming this function. */
    public Optional<ButtonFunction> createButtonFunction(String name) {
        Supplier<? extends ButtonFunction> factory = functions.get(name.toLowerCase(Locale.ROOT));
        return factory == null ? Optional.empty() : Optional.of(factory.get());
    }
}
