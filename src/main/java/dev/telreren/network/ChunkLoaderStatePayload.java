/*
 * Tells a client the chunk loader rules, together with a loaded-count supplied by the caller. The
 * rules cover the per-player and server limits, the enabled flags, and the claim and loader
 * payments. Sending and receiving use `write` and the buffer constructor in the same fixed field
 * order.
 */
package dev.telreren.network;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimPayment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChunkLoaderStatePayload(boolean enabled, int owned, int limit, ClaimPayment claimPayment, ClaimPayment loaderPayment, int serverLimit,
                                      boolean serverEnabled) implements CustomPacketPayload {
    public static final Type<ChunkLoaderStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "loader_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChunkLoaderStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ChunkLoaderStatePayload::write, ChunkLoaderStatePayload::new);

    /**
     * Builds claim payment as 0 XP, server limit as 0 and server loading as enabled, taking only
     * the loader cost from `xpCost`.
     */
    public ChunkLoaderStatePayload(boolean enabled, int owned, int limit, int xpCost) {
        this(enabled, owned, limit, ClaimPayment.xp(0), ClaimPayment.xp(xpCost), 0, true);
    }

    /**
     * Reads in the exact order `write` writes, relying on left-to-right argument evaluation.
     */
    public ChunkLoaderStatePayload(RegistryFriendlyByteBuf b) {
        this(b.readBoolean(), b.readVarInt(), b.readVarInt(), ClaimPayment.read(b), ClaimPayment.read(b), b.readVarInt(), b.readBoolean());
    }

    /**
     * Chooses `serverEnabled` for server claims and `enabled` for all others.
     */
    public boolean enabledFor(boolean serverClaim) {
        return serverClaim ? serverEnabled : enabled;
    }

    public int xpCost() {
        return loaderPayment.xp();
    }

    /**
     * Only `owned` comes from the caller; every other field is read from config when called.
     */
    public static ChunkLoaderStatePayload current(int owned) {
        return new ChunkLoaderStatePayload(TelreRenConfig.CHUNK_LOADING.get(), owned,
                TelreRenConfig.MAX_LOADERS.get(), ClaimPayment.claims(), ClaimPayment.loaders(),
                TelreRenConfig.MAX_SERVER_LOADERS.get(), TelreRenConfig.SERVER_CHUNK_LOADING.get());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeBoolean(enabled);
        b.writeVarInt(owned);
        b.writeVarInt(limit);
        claimPayment.write(b);
        loaderPayment.write(b);
        b.writeVarInt(serverLimit);
        b.writeBoolean(serverEnabled);
    }

    @Override public Type<ChunkLoaderStatePayload> type() { return TYPE; }
}
