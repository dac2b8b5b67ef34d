// Stand-in for Paper's LifecycleEventType (no registry serves the Paper API).
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
}
