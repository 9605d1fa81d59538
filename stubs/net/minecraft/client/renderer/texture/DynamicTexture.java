// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }
    public void upload() {}
}
