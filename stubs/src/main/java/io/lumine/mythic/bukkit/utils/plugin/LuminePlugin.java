// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.plugin;

import io.lumine.mythic.bukkit.utils.terminable.TerminableConsumer;
import io.lumine.mythic.bukkit.utils.terminable.composite.CompositeTerminable;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in base of the utility library: the server's onLoad/onEnable/onDisable call the
 * load/enable/disable hooks, and everything bound to the plug-in is closed after disable.
 */
public abstract class LuminePlugin extends JavaPlugin implements TerminableConsumer {
    private final CompositeTerminable terminableRegistry = CompositeTerminable.create();

    @Override
    public final void onLoad() {
        load();
    }

    @Override
    public final void onEnable() {
        enable();
    }

    @Override
    public final void onDisable() {
        try {
            disable();
        } finally {
            terminableRegistry.terminate();
        }
    }

    public void load() {
    }

    public void enable() {
    }

    public void disable() {
    }

    @Override
    public <T extends AutoCloseable> T bind(T terminable) {
        return terminableRegistry.bind(terminable);
    }

    public <T extends Listener> T registerEvents(T listener) {
        getServer().getPluginManager().registerEvents(listener, this);
        return listener;
    }
}
