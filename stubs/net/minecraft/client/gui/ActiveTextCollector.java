// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public interface ActiveTextCollector {
    void acceptScrolling(Component text, int centerX, int left, int right, int top, int bottom);
}
