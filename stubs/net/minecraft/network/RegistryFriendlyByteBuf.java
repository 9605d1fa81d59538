// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { super(source); }
}
