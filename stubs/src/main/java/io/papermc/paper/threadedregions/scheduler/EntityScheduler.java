// Stand-in for Folia's EntityScheduler: tasks run on the server thread, 20 ticks a second, while the entity is there.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class EntityScheduler {
    private static final long MILLIS_PER_TICK = 50L;

    private final ScheduledExecutorService serverThread;
    private final BooleanSupplier present;

    public EntityScheduler(ScheduledExecutorService serverThread, BooleanSupplier present) {
        this.serverThread = serverThread;
        this.present = present;
    }

    /**
     * The plugin is ignored, and a task is scheduled even when the entity is already gone, where
     * Folia returns null.
     */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return schedule(task, retired, 0L, 0L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return schedule(task, retired, delayTicks, 0L);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                        long initialDelayTicks, long periodTicks) {
        return schedule(task, retired, initialDelayTicks, periodTicks);
    }

    /** Once the entity is gone the task stops and the retired callback runs instead. */
    private ScheduledTask schedule(Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
        AtomicReference<Future<?>> future = new AtomicReference<>();
        ScheduledTask handle = () -> future.get().cancel(false);
        Runnable body = () -> {
            try {
                if (present.getAsBoolean()) {
                    task.accept(handle);
                    return;
                }
                handle.cancel();
                if (retired != null) {
                    retired.run();
                }
            } catch (RuntimeException exception) {
                exception.printStackTrace(System.out);
            }
        };
        // A delay of 0 is accepted and a period of 0 gives one run; Folia requires at least one
        // tick.
        future.set(period > 0L
                ? serverThread.scheduleAtFixedRate(body, delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK,
                        TimeUnit.MILLISECONDS)
                : serverThread.schedule(body, delay * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
        return handle;
    }
}
