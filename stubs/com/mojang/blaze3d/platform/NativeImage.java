// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int color) { pixels[y * width + x] = color; }
}
