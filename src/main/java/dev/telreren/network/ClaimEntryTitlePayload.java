/*
 * Sends the entry title, subtitle and welcome style in one payload, written and read in that
 * order.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimWelcomeStyle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The title shown on entering an area. */
public record ClaimEntryTitlePayload(String title, String subtitle, ClaimWelcomeStyle style) implements CustomPacketPayload {
    public static final Type<ClaimEntryTitlePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "entry_title"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimEntryTitlePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimEntryTitlePayload::write, ClaimEntryTitlePayload::new);

    public ClaimEntryTitlePayload(RegistryFriendlyByteBuf b) {
        // Each string is limited to its own ClaimPacketStrings maximum, TITLE for the title and
        // SUBTITLE for the subtitle; a longer one fails to decode.
        this(b.readUtf(ClaimPacketStrings.TITLE), b.readUtf(ClaimPacketStrings.SUBTITLE),
                ClaimWelcomeStyle.read(b));
    }

    private void write(RegistryFriendlyByteBuf b) {
        ClaimPacketStrings.write(b, title, ClaimPacketStrings.TITLE);
        ClaimPacketStrings.write(b, subtitle, ClaimPacketStrings.SUBTITLE);
        // The style encodes itself last, matching ClaimWelcomeStyle.read at the end of the
        // constructor.
        style.write(b);
    }

    @Override public Type<ClaimEntryTitlePayload> type() { return TYPE; }
}
