// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.config;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;

/** Loads one YAML file of a plug-in and keeps its parsed content. */
public class IOLoader<T> {
    private final T plugin;
    private final File file;
    private FileConfiguration custom;

    public IOLoader(T plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        this.custom = YamlConfiguration.loadConfiguration(file);
    }
}
