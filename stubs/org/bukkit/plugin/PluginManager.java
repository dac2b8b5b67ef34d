// Stand-in for the Bukkit API's PluginManager (no registry serves the Paper API): event handlers found by
// @EventHandler, called in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();
    private final Set<String> enabled = new HashSet<>();

    private record Handler(Plugin plugin, Listener listener, Method method, int priority) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or protected @EventHandler is never
        // registered, unlike Bukkit, which also scans declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation.priority().ordinal()));
            }
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /** A handler that throws is reported and the next one still runs, as on a server. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            // ignoreCancelled is never read, so handlers run even for a cancelled event, where
            // Bukkit would skip those that set it.
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception instanceof InvocationTargetException target ? target.getCause() : exception;
                server.print("[server] Could not pass event " + event.getEventName() + " to " + handler.plugin().getName() + ": " + cause);
            }
        }
    }

    /** Names of other plug-ins the host counts as enabled, such as PlaceholderAPI. */
    public Set<String> enabledNames() {
        return enabled;
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    public void enablePlugin(Plugin plugin) {
        enabled.add(plugin.getName());
        plugin.onEnable();
        if (isPluginEnabled(plugin.getName())) {
            server.print("[server] Enabled " + plugin.getName());
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin.getName())) {
            plugin.onDisable();
            handlers.removeIf(handler -> handler.plugin() == plugin);
            server.print("[server] Disabled " + plugin.getName());
        }
    }
}
