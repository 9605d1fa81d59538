// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
