// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The host's shared Gson. */
public final class MythicGson {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private MythicGson() {
    }

    public static Gson get() {
        return GSON;
    }
}
