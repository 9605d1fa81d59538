// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod payload on its way to the client (already encoded and decoded once). */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {}
