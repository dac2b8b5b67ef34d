// Stand-in for Paper's LifecycleEventManager (no registry serves the Paper API): the host fires the events.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LifecycleEventManager {
    private final List<Object[]> handlers = new ArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<E> handler) {
        handlers.add(new Object[] {type, handler});
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        handlers.stream().filter(handler -> handler[0] == type).forEach(handler -> ((Consumer<E>) handler[1]).accept(event));
    }
}
