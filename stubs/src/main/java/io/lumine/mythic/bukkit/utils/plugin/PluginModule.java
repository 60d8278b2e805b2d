// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.plugin;

/** A module without reload semantics of its own; same lifecycle as ReloadableModule. */
public abstract class PluginModule<T extends LuminePlugin> extends ReloadableModule<T> {

    public PluginModule(T plugin) {
        super(plugin, true);
    }

    public PluginModule(T plugin, boolean doLoad) {
        super(plugin, doLoad);
    }
}
