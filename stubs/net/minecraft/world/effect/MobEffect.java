// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; }
    public MobEffectCategory getCategory() { return category; }
}
