// Stand-in for org.bukkit.plugin.Plugin (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.Server;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Lacks Bukkit Plugin methods such as getConfig.
 */
public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    InputStream getResource(String filename);

    void reloadConfig();

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();

    Logger getLogger();

    String getName();
}
