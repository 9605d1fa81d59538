// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core.component;

public interface DataComponentType<T> {}
