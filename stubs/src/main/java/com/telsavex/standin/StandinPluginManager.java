// Stand-in server: the plugin manager, holding the loaded plugins and dispatching events to @EventHandler methods.
package com.telsavex.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<Plugin> getPlugins() {
        return plugins.values();
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    // Drops the listeners of a disabled plugin.
    void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, while Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, plugin, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled()));
        }
        // A stable sort keeps registration order within one priority.
        handlers.sort(Comparator.comparing(handler -> handler.priority));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            // Handlers match any subclass of their event type, while Bukkit dispatches through
            // each event class's own handler list.
            if (!handler.eventType.isInstance(event) || !handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.printError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(),
                        e.getCause());
            } catch (IllegalAccessException e) {
                server.printError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(), e);
            }
        }
    }

    private static final class Handler {
        private final Listener listener;
        private final Plugin plugin;
        private final Method method;
        private final Class<?> eventType;
        private final EventPriority priority;
        private final boolean ignoreCancelled;

        private Handler(Listener listener, Plugin plugin, Method method, Class<?> eventType,
                        EventPriority priority, boolean ignoreCancelled) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
            this.eventType = eventType;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
