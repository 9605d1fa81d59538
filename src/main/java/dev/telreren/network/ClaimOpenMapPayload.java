/*
 * Defines an empty payload whose arrival is the whole message: write adds no bytes and the buffer
 * constructor reads none, so the type identifier alone tells the receiver what happened.
 */
package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimOpenMapPayload() implements CustomPacketPayload {
    public static final Type<ClaimOpenMapPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "open_map"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimOpenMapPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimOpenMapPayload::write, ClaimOpenMapPayload::new);

    public ClaimOpenMapPayload(RegistryFriendlyByteBuf b) {
        // The buffer is left untouched, matching the empty write.
        this();
    }

    private void write(RegistryFriendlyByteBuf b) {}

    @Override public Type<ClaimOpenMapPayload> type() { return TYPE; }
}
