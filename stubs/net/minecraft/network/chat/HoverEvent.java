// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
