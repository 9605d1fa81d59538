// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /** From the server to one player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    /** From the local client to the server. */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>();

    private PacketDistributor() {}

    public PacketTarget with(T argument) { return new PacketTarget(this, argument); }

    public PacketTarget noArg() { return new PacketTarget(this, null); }

    public record PacketTarget(PacketDistributor<?> distributor, Object argument) {}
}
