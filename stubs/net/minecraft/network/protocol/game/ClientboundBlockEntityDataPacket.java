// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<Object> {
}
