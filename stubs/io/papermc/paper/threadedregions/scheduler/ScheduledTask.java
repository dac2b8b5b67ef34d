// Stand-in for Paper's ScheduledTask (no registry serves the Paper API).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
