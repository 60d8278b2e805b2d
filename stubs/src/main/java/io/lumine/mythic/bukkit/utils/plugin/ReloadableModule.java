// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.plugin;

import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythic.bukkit.utils.terminable.TerminableConsumer;
import io.lumine.mythic.bukkit.utils.terminable.composite.CompositeTerminable;

/**
 * A part of a plug-in with its own lifecycle. Subscriptions, tasks and other closeables bound to
 * it (bindWith(module)) are closed on reload and on close, just before unload runs.
 * The constructor calls load(plugin) at once unless told otherwise.
 */
public abstract class ReloadableModule<T extends LuminePlugin> implements TerminableConsumer, Terminable {
    protected final T plugin;
    private final CompositeTerminable terminableRegistry = CompositeTerminable.create();

    public ReloadableModule(T plugin, boolean doLoad) {
        this.plugin = plugin;
        plugin.bind(this);
        if (doLoad) load(plugin);
    }

    public abstract void load(T plugin);

    public void unload() {
    }

    public T getPlugin() {
        return plugin;
    }

    /** Closes what the last load bound, unloads, and loads again. */
    public void reload() {
        terminableRegistry.terminate();
        unload();
        load(plugin);
    }

    @Override
    public <R extends AutoCloseable> R bind(R terminable) {
        return terminableRegistry.bind(terminable);
    }

    @Override
    public void close() {
        terminableRegistry.terminate();
        unload();
    }
}
