/*
 * Carries one edit of an area's entry title or subtitle from the client, and the subtitle flag
 * chooses the text's length bound. Decoding is split across two constructors so the flag is known
 * before the text is read, and write uses the same limit for the same flag.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimTextStyle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Sets one line of an area's entry title: its text (64 chars, 96 for the subtitle) and its style. */
public record ClaimWelcomeActionPayload(int requestId, String dimension, int x, int z, String area, boolean subtitle,
                                        String text, ClaimTextStyle style) implements CustomPacketPayload {
    public static final Type<ClaimWelcomeActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "welcome_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimWelcomeActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimWelcomeActionPayload::write, ClaimWelcomeActionPayload::new);

    public ClaimWelcomeActionPayload(RegistryFriendlyByteBuf b) {
        // Java evaluates these arguments left to right, so the six fields are read in wire order,
        // and the buffer is passed along so the private constructor can read the rest.
        this(b, b.readVarInt(), b.readUtf(ClaimPacketStrings.RESOURCE), b.readVarInt(), b.readVarInt(),
                b.readUtf(ClaimPacketStrings.ID), b.readBoolean());
    }

    private ClaimWelcomeActionPayload(RegistryFriendlyByteBuf b, int requestId, String dimension, int x, int z,
                                      String area, boolean subtitle) {
        // With subtitle known, the text is read with the SUBTITLE bound when it is true and the
        // TITLE bound when it is false, and the style follows.
        this(requestId, dimension, x, z, area, subtitle, b.readUtf(limit(subtitle)),
                ClaimTextStyle.read(b));
    }

    private static int limit(boolean subtitle) {
        return subtitle ? ClaimPacketStrings.SUBTITLE : ClaimPacketStrings.TITLE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
        b.writeVarInt(x);
        b.writeVarInt(z);
        ClaimPacketStrings.write(b, area, ClaimPacketStrings.ID);
        b.writeBoolean(subtitle);
        ClaimPacketStrings.write(b, text, limit(subtitle));
        style.write(b);
    }

    @Override public Type<ClaimWelcomeActionPayload> type() { return TYPE; }
}
