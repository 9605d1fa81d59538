// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.protocol.common;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.dialog.Dialog;

public record ClientboundShowDialogPacket(Holder<Dialog> dialog) implements Packet<Object> {
}
