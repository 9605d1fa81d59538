// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}
}
