// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public final class ClientboundClearDialogPacket implements Packet<Object> {
    public static final ClientboundClearDialogPacket INSTANCE = new ClientboundClearDialogPacket();

    private ClientboundClearDialogPacket() {}
}
