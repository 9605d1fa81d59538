// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) implements Packet<Object> {
}
