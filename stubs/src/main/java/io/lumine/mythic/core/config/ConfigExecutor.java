// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.config;

import io.lumine.mythic.bukkit.MythicBukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;

/**
 * The host's general settings from {@code <host data>/config.yml}: {@code General.ClockInterval}
 * (ticks between clock passes, default 1) and {@code General.KillMessagePrefix}.
 */
public class ConfigExecutor {
    private File configFolder;
    private int clockIntervalMain = 1;
    private String killMessagePrefix = "";

    public ConfigExecutor() {
    }

    public void load() {
        configFolder = MythicBukkit.inst().getDataFolder();
        File file = new File(configFolder, "config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        MythicConfigImpl config = new MythicConfigImpl("", file, yml);
        clockIntervalMain = Math.max(1, config.getInt("General.ClockInterval", 1));
        killMessagePrefix = config.getString("General.KillMessagePrefix", "");
    }

    /** The host's config folder (its data folder). */
    public File getConfigFolder() {
        return configFolder != null ? configFolder : MythicBukkit.inst().getDataFolder();
    }

    public int getClockIntervalMain() {
        return clockIntervalMain;
    }

    public String getKillMessagePrefix() {
        return killMessagePrefix;
    }
}
