// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() { return new Random()::nextInt; }
}
