// Stand-in for Folia's ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

@FunctionalInterface
public interface ScheduledTask {
    void cancel();
}
