// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.compatibility;

import org.bukkit.Bukkit;

import java.util.Optional;

/** The host's hooks into other plug-ins; each is present only while that plug-in is enabled. */
public class CompatibilityManager {
    private final AbstractModelEngineSupport modelEngine = new AbstractModelEngineSupport();
    private final AriKeysSupport ariKeys = new AriKeysSupport();

    public Optional<AbstractModelEngineSupport> getModelEngine() {
        return enabled("ModelEngine") ? Optional.of(modelEngine) : Optional.empty();
    }

    public Optional<AriKeysSupport> getAriKeys() {
        return enabled("AriKeys") ? Optional.of(ariKeys) : Optional.empty();
    }

    private static boolean enabled(String plugin) {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled(plugin);
    }

    /** The hook into the key-binding plug-in; nothing of it is called beyond its presence. */
    public static class AriKeysSupport {
    }
}
