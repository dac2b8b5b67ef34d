// Stand-in for Paper's ReloadableRegistrarEvent (no registry serves the Paper API).
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
