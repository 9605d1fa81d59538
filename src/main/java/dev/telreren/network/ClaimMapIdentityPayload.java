/*
 * Carries a single world UUID, which writeUUID writes as two longs (16 bytes) and readUUID reads
 * back.
 */
package dev.telreren.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * With no other field, the encoded payload body is exactly those 16 bytes.
 */
public record ClaimMapIdentityPayload(UUID worldId) implements CustomPacketPayload {
    public static final Type<ClaimMapIdentityPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "map_identity"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimMapIdentityPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimMapIdentityPayload::write, ClaimMapIdentityPayload::new);

    public ClaimMapIdentityPayload(RegistryFriendlyByteBuf b) {
        this(b.readUUID());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(worldId);
    }

    @Override public Type<ClaimMapIdentityPayload> type() { return TYPE; }
}
