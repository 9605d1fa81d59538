// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this.effect = effect; this.duration = duration; }
    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
}
