// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

public final class NbtUtils {
    /** Data version of Minecraft 1.21.11. */
    public static final int DATA_VERSION = 4671;

    private NbtUtils() {}

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }
}
