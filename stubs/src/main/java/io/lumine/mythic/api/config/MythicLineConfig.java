// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.config;

import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

/** The options of one skill/placeholder line, {@code name{key=value;k2=v2}}; keys have aliases. */
public interface MythicLineConfig {
    String getLine();

    String getKey();

    String getString(String[] keys);

    String getString(String[] keys, String def);

    boolean getBoolean(String[] keys, boolean def);

    int getInteger(String[] keys, int def);

    double getDouble(String[] keys, double def);

    PlaceholderString getPlaceholderString(String[] keys, String def);
}
