// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.advancements;

/** A trigger whose conditions are instances of T. */
public interface CriterionTrigger<T> {
}
