// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
