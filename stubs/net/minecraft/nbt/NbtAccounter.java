// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

public final class NbtAccounter {
    /**
     * Counts nothing in this stub, unlike Minecraft's accounter, which tracks bytes read and
     * nesting depth.
     */
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
