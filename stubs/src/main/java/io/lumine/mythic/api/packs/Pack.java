// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.packs;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.core.config.MythicConfigImpl;
import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;

/** A content pack: a folder {@code <host data>/packs/<name>} with config folders and {@code packinfo.yml}. */
public class Pack {
    private final String name;
    private final File folder;
    private final MythicConfig config;

    public Pack(File folder) {
        this.folder = folder;
        this.name = folder.getName();
        File info = new File(folder, "packinfo.yml");
        this.config = new MythicConfigImpl("", info, YamlConfiguration.loadConfiguration(info));
    }

    public String getName() {
        return name;
    }

    public File getFolder() {
        return folder;
    }

    /** The pack's settings from {@code packinfo.yml} (empty when the file is missing). */
    public MythicConfig getConfig() {
        return config;
    }

    /** A sub-folder of the pack (an existing one matched ignoring case, else the named path). */
    public File getPackFolder(String sub) {
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) for (File c : children) if (c.getName().equalsIgnoreCase(sub)) return c;
        return new File(folder, sub);
    }

    @Override
    public String toString() {
        return name;
    }
}
