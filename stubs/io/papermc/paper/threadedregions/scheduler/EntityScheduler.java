// Stand-in for Paper's EntityScheduler (no registry serves the Paper API): tasks queue for the host's main
// thread; a task whose entity has left runs its retired callback, if any, instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private static final ScheduledTask TASK = new ScheduledTask() { };
    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        Bukkit.getServer().tasks().add(() -> {
            if (entity.isValid()) {
                task.accept(TASK);
            } else if (retired != null) {
                retired.run();
            }
        });
        return TASK;
    }
}
