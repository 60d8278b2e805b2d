// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.config;

/**
 * Where a config property is read from. The general scopes name a file in the config folder; STATS
 * (and any property read with an explicit file) reads the holder's node from that file.
 */
public enum Scope {
    CONFIG_GENERAL("config.yml"),
    CONFIG_ITEMS("config-items.yml"),
    GENERATION("config-generation.yml"),
    STATS(null);

    private final String fileName;

    Scope(String fileName) {
        this.fileName = fileName;
    }

    /** The file in the config folder this scope reads, or null when the caller names the file. */
    public String getFileName() {
        return fileName;
    }
}
