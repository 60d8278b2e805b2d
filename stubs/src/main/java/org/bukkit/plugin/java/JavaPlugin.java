// Stand-in for org.bukkit.plugin.java.JavaPlugin (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PrefixLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of every plugin. The launcher builds it from its plugin.yml and calls {@link #init} before
 * onLoad; resources are read next to the plugin.yml the plugin came from.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private URL resourceBase;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    private static final ThreadLocal<Object[]> NEXT = new ThreadLocal<>();

    /** Set by the launcher right before it constructs a plugin, so the plugin knows itself in its constructor. */
    public JavaPlugin() {
        Object[] next = NEXT.get();
        if (next != null) {
            NEXT.remove();
            init((Server) next[0], (PluginDescriptionFile) next[1], (File) next[2], (File) next[3], (ClassLoader) next[4], (URL) next[5]);
        }
    }

    /** The launcher names what the next plugin constructed on this thread is (see {@link #init}). */
    public static void prepareNext(Server server, PluginDescriptionFile description, File dataFolder, File file,
                                   ClassLoader classLoader, URL resourceBase) {
        NEXT.set(new Object[]{server, description, dataFolder, file, classLoader, resourceBase});
    }

    /** Who the plugin is and where its files and resources are (the launcher sets it). */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
                           ClassLoader classLoader, URL resourceBase) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.resourceBase = resourceBase;
        this.logger = PrefixLogger.create(description.getName());
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        String path = filename.replace('\\', '/');
        try {
            if (resourceBase != null) {
                URL url = new URL(resourceBase, path);
                try {
                    return url.openStream();
                } catch (IOException missing) {
                    // not next to the plugin.yml: fall through to the class loader
                }
            }
            return classLoader == null ? null : classLoader.getResourceAsStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void reloadConfig() {
        File configFile = new File(dataFolder, "config.yml");
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not read the default config.yml", e);
            }
        }
        config = loaded;
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
