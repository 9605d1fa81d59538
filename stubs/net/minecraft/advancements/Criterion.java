// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.advancements;

public record Criterion<T>(CriterionTrigger<T> trigger, T triggerInstance) {
}
