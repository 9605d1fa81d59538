// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
