package io.lumine.mythiccrucible.utils;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Facts about the running server that change how custom blocks and the pack are made.
 */
public final class VersionHelper {
    private VersionHelper() {
    }

    /**
     * Paper can stop note blocks from updating their state from neighbours
     * (block-updates.disable-noteblock-updates in config/paper-global.yml), which note block
     * custom blocks need.
     */
    public static boolean isPaperNoteblockUpdatesDisabled() {
        return paperBlockUpdateFlag("disable-noteblock-updates");
    }

    public static boolean isPaperTripwireUpdatesDisabled() {
        return paperBlockUpdateFlag("disable-tripwire-updates");
    }

    public static boolean isPaperChorusPlantUpdatesDisabled() {
        return paperBlockUpdateFlag("disable-chorus-plant-updates");
    }

    /**
     * ViaBackwards lets older clients join, which caps the pack format the pack may declare.
     */
    public static boolean isViaBackwardsLoaded() {
        return Bukkit.getPluginManager().isPluginEnabled("ViaBackwards");
    }

    private static boolean paperBlockUpdateFlag(String key) {
        File config = new File(new File(Bukkit.getServer().getWorldContainer(), "config"), "paper-global.yml");
        if (!config.isFile()) return false;
        return YamlConfiguration.loadConfiguration(config).getBoolean("block-updates." + key, false);
    }
}
