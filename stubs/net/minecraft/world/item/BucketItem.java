// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) { super(properties); this.content = content; }

    public Fluid getContent() { return content; }
}
