// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.dialog;

import net.minecraft.server.dialog.input.InputControl;

public record Input(String key, InputControl control) {
}
