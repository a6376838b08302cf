// Stand-in for Paper's LifecycleEventManager: keeps handlers until the host fires their event.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class LifecycleEventManager<O> {
    private final Map<LifecycleEventType<?>, List<Consumer<?>>> handlers = new ConcurrentHashMap<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler) {
        handlers.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Called by the host. */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        // Handlers run in registration order; Paper also supports priorities and monitors.
        handlers.getOrDefault(type, List.of()).forEach(handler -> ((Consumer<E>) handler).accept(event));
    }
}
