// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.dialog.input;

import net.minecraft.network.chat.Component;

public record BooleanInput(Component label, boolean initial, String onTrue, String onFalse) implements InputControl {
}
