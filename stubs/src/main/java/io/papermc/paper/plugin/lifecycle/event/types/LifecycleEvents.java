// Stand-in for Paper's LifecycleEvents: only the commands event, fired by the host once a plug-in has enabled.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

public final class LifecycleEvents {
    public static final LifecycleEventType<RegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();

    private LifecycleEvents() {
    }

    public record RegistrarEvent<R>(R registrar) {
    }
}
