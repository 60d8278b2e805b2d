// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Shared Gson instances: compact and pretty-printed, HTML escaping off. */
public final class GsonProvider {
    private static final Gson STANDARD = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private GsonProvider() {
    }

    public static Gson standard() {
        return STANDARD;
    }

    public static Gson get() {
        return STANDARD;
    }

    public static Gson getPrettyPrinting() {
        return PRETTY;
    }
}
