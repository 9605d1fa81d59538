// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents (translations resolved through Language). */
    String text();
}
