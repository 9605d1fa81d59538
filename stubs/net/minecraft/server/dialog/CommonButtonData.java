// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record CommonButtonData(Component label, Optional<Component> tooltip, int width) {
}
