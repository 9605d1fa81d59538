/*
 * Encodes a client request against one rent account as request id, rent type and amount, and reads
 * them back in that same order.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimRentType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A rent bank request: amount 0 only refreshes, otherwise it is deposited. */
public record ClaimRentActionPayload(int requestId, ClaimRentType rentType, int amount) implements CustomPacketPayload {
    public static final Type<ClaimRentActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "rent_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRentActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimRentActionPayload::write, ClaimRentActionPayload::new);

    public ClaimRentActionPayload(RegistryFriendlyByteBuf b) {
        // readEnum and writeEnum carry the rent type as its ordinal, so reordering ClaimRentType's
        // constants changes which type each end decodes unless both are built from the same enum.
        this(b.readVarInt(), b.readEnum(ClaimRentType.class), b.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        b.writeEnum(rentType);
        // Amount goes as a varint, so a negative value costs five bytes but is still carried
        // unchanged.
        b.writeVarInt(amount);
    }

    @Override public Type<ClaimRentActionPayload> type() { return TYPE; }
}
