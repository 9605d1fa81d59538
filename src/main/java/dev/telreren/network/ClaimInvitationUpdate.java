/*
 * Carries an invitation id and a status string, written and read in that order, with the status
 * bounded by the ID length.
 */
package dev.telreren.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Tells the invited client what became of an invitation: accepted, declined, expired, revoked... */
public record ClaimInvitationUpdate(UUID invitationId, String status) implements CustomPacketPayload {
    public static final Type<ClaimInvitationUpdate> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "invitation_update"));
    /**
     * This field is named CODEC, unlike STREAM_CODEC in the neighbouring payloads, so registration
     * must refer to this name.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimInvitationUpdate> CODEC =
            CustomPacketPayload.codec(ClaimInvitationUpdate::write, ClaimInvitationUpdate::new);

    public ClaimInvitationUpdate(RegistryFriendlyByteBuf b) {
        // The UUID matches the invitationId of the ClaimInvitationPayload that the update
        // concerns.
        this(b.readUUID(), b.readUtf(ClaimPacketStrings.ID));
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(invitationId);
        ClaimPacketStrings.write(b, status, ClaimPacketStrings.ID);
    }

    @Override public Type<ClaimInvitationUpdate> type() { return TYPE; }
}
