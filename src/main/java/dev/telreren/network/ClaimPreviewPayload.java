/*
 * Encodes a cost quote for a map selection. The buffer constructor and write both use the order
 * nonce, status, cost, resulting count and payment, and the two must stay matched; STREAM_CODEC
 * binds them to the map_preview type.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPayment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The quote for a selection: status, total cost in its payment and the count after the action. */
public record ClaimPreviewPayload(int nonce, String status, int cost, int resultingCount,
                                  ClaimPayment payment) implements CustomPacketPayload {
    public static final Type<ClaimPreviewPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "map_preview"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimPreviewPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimPreviewPayload::write, ClaimPreviewPayload::new);

    /**
     * Builds a quote without a payment choice by filling in ClaimPayment.FREE, so callers that
     * have no payment need not name one.
     */
    public ClaimPreviewPayload(int nonce, String status, int cost, int resultingCount) {
        this(nonce, status, cost, resultingCount, ClaimPayment.FREE);
    }

    public ClaimPreviewPayload(RegistryFriendlyByteBuf b) {
        this(b.readVarInt(), b.readUtf(ClaimPacketStrings.ID), b.readVarInt(), b.readVarInt(),
                ClaimPayment.read(b));
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(nonce);
        ClaimPacketStrings.write(b, status, ClaimPacketStrings.ID);
        b.writeVarInt(cost);
        b.writeVarInt(resultingCount);
        // The payment goes last, matching ClaimPayment.read at the end of the buffer constructor.
        payment.write(b);
    }

    @Override public Type<ClaimPreviewPayload> type() { return TYPE; }
}
