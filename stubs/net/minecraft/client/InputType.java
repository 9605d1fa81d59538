// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client;

public enum InputType {
    NONE, MOUSE, KEYBOARD_ARROW, KEYBOARD_TAB;

    public boolean isKeyboard() { return this == KEYBOARD_ARROW || this == KEYBOARD_TAB; }
}
