// Stand-in for org.bukkit.plugin.PluginManager (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Knows the loaded plugins and every event registration. callEvent delivers an event to each
 * registration whose event class accepts it, in priority order (LOWEST first, MONITOR last),
 * registration order within one priority.
 */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredListener> registrations = new CopyOnWriteArrayList<>();

    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.toLowerCase());
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin jp) {
            Bukkit.getServer().getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                jp.setEnabled(true);
            } catch (Throwable t) {
                Bukkit.getServer().getLogger().log(Level.SEVERE,
                        "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin jp) {
            Bukkit.getServer().getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                Bukkit.getServer().getLogger().log(Level.SEVERE,
                        "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
            }
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        unregisterPlugin(plugin);
    }

    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(List.of(getPlugins()));
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    /** Registers every method annotated with @EventHandler that takes one event parameter. */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        // This stub also walks superclasses, so a non-public handler in a parent class is
        // registered, while Bukkit adds the declared methods of the listener's own class only.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            methods.addAll(List.of(c.getDeclaredMethods()));
        }
        List<Method> sorted = new ArrayList<>(methods);
        sorted.sort(Comparator.comparing(Method::getName));
        for (Method method : sorted) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe("Invalid EventHandler method signature " + method);
                continue;
            }
            Class<? extends Event> eventClass = (Class<? extends Event>) method.getParameterTypes()[0];
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            registrations.add(new RegisteredListener(eventClass, listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + event.getSimpleName() + " while not enabled");
        }
        registrations.add(new RegisteredListener(event, listener, executor, priority, plugin, ignoreCancelled));
    }

    /**
     * This stub has no thread check, while Bukkit throws IllegalStateException when an
     * asynchronous event is fired on the main thread or a synchronous one off it.
     */
    public void callEvent(Event event) {
        List<RegisteredListener> targets = new ArrayList<>();
        // Matching by isInstance also hands a handler every subclass of its event, while Bukkit
        // delivers an event only to its own class's handler list, so a subclass that declares its
        // own list skips the parent's handlers.
        for (RegisteredListener r : registrations) {
            if (r.getEventClass().isInstance(event)) targets.add(r);
        }
        targets.sort(Comparator.comparingInt(r -> r.getPriority().ordinal()));
        for (RegisteredListener r : targets) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                Bukkit.getServer().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + r.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    public void unregisterListener(Listener listener) {
        registrations.removeIf(r -> r.getListener() == listener);
    }

    public void unregisterPlugin(Plugin plugin) {
        registrations.removeIf(r -> r.getPlugin() == plugin);
    }
}
