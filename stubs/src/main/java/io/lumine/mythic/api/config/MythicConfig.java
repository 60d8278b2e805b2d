// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.config;

import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.serialize.Percent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A node of a YAML file (an item, a pack, a list entry) read with paths relative to the node. */
public interface MythicConfig {
    String getKey();

    File getFile();

    boolean isSet(String path);

    boolean isConfigurationSection(String path);

    boolean isList(String path);

    boolean isInt(String path);

    void set(String path, Object value);

    Set<String> getKeys(String path);

    MythicConfig getNestedConfig(String path);

    List<MythicConfig> getConfigurationList(String path);

    String getString(String path);

    String getString(String path, String def);

    String getString(String[] paths, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path);

    int getInt(String path, int def);

    int getInteger(String path, int def);

    double getDouble(String path);

    double getDouble(String path, double def);

    float getFloat(String path, float def);

    List<String> getStringList(String path);

    List<String> getStringList(String path, List<String> def);

    List<Map<?, ?>> getMapList(String path);

    PlaceholderString getPlaceholderString(String path, String def);

    Chroma getColor(String path, Chroma def);

    Percent getPercent(String path, Percent def);

    <E extends Enum<E>> E getEnum(String path, Class<E> type, E def);
}
