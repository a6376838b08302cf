// Stand-in for Bukkit's PluginManager: finds @EventHandler methods and calls them in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; Bukkit also takes handler methods declared
        // privately in the listener's class, and refuses to register for a plug-in that is not
        // enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, handler));
            }
        }
    }

    /** Removes the handlers of a plug-in that is disabled. */
    public void unregisterEvents(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** A failing handler is logged and the others still run, as a server does. */
    public void callEvent(Event event) {
        handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.info().priority()))
                .forEach(handler -> {
                    if (event instanceof Cancellable cancellable && cancellable.isCancelled()
                            && handler.info().ignoreCancelled()) {
                        return;
                    }
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (InvocationTargetException | IllegalAccessException exception) {
                        System.out.println("[server] Could not pass " + event.getClass().getSimpleName()
                                + " to " + handler.plugin().getName() + ": " + exception.getCause());
                        exception.printStackTrace(System.out);
                    }
                });
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }
}
