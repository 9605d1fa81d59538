/*
 * Carries a plain outcome for a request: the request id and a status string bounded by the ID
 * length, written and read in that order.
 */
package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The requestId lets a reply be paired with the request that carried the same id.
 */
public record ClaimResultPayload(int requestId, String status) implements CustomPacketPayload {
    public static final Type<ClaimResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "map_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimResultPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimResultPayload::write, ClaimResultPayload::new);

    public ClaimResultPayload(RegistryFriendlyByteBuf b) {
        this(b.readVarInt(), b.readUtf(ClaimPacketStrings.ID));
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        ClaimPacketStrings.write(b, status, ClaimPacketStrings.ID);
    }

    @Override public Type<ClaimResultPayload> type() { return TYPE; }
}
