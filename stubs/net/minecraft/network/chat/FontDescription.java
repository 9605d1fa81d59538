// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {}
}
