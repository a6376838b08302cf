// Stand-in for Bukkit's EntityPotionEffectEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffect;

public final class EntityPotionEffectEvent extends Event implements Cancellable {
    private final Entity entity;
    private final PotionEffect newEffect;
    private final Cause cause;
    private final Action action;
    private boolean cancelled;

    /** The new effect is null when one is removed or cleared. */
    public EntityPotionEffectEvent(Entity entity, PotionEffect newEffect, Cause cause, Action action) {
        this.entity = entity;
        this.newEffect = newEffect;
        this.cause = cause;
        this.action = action;
    }

    public Entity getEntity() {
        return entity;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Cause getCause() {
        return cause;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
    }

    public enum Cause {
        /**
         * Only some of Bukkit's causes.
         */
        AREA_EFFECT_CLOUD, ATTACK, COMMAND, DEATH, EXPIRATION, MILK, PLUGIN, POTION_DRINK, POTION_SPLASH, UNKNOWN
    }
}
