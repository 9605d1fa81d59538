// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.dialog;

public enum DialogAction {
    CLOSE, NONE, WAIT_FOR_RESPONSE
}
