/*
 * Encodes an invitation as its UUID, the area's dimension, chunk and id, the area name, the
 * inviter, the role, the group names and the seconds. write and the buffer constructor share this
 * order. Strings are bounded by ClaimPacketStrings limits, and the groups go through writeStrings
 * and readStrings.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimRole;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * An offer of access to the area holding chunk (x, z): the role and the names of at most 16 groups, valid for
 * seconds. The client answers with a ClaimSharingPayload ACCEPT or DECLINE carrying invitationId.
 */
public record ClaimInvitationPayload(UUID invitationId, String dimension, int x, int z, String area, String areaName,
                                     String inviter, ClaimRole role, List<String> groups,
                                     int seconds) implements CustomPacketPayload {
    public static final Type<ClaimInvitationPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "invitation"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimInvitationPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimInvitationPayload::write, ClaimInvitationPayload::new);

    public ClaimInvitationPayload(RegistryFriendlyByteBuf b) {
        this(b.readUUID(), b.readUtf(ClaimPacketStrings.RESOURCE), b.readVarInt(), b.readVarInt(),
                b.readUtf(ClaimPacketStrings.ID), b.readUtf(ClaimPacketStrings.NAME),
                b.readUtf(ClaimPacketStrings.ID), b.readEnum(ClaimRole.class),
                ClaimPacketStrings.readStrings(b, ClaimPacketStrings.INVITE_GROUPS, ClaimPacketStrings.GROUP_NAME),
                b.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(invitationId);
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
        b.writeVarInt(x);
        b.writeVarInt(z);
        ClaimPacketStrings.write(b, area, ClaimPacketStrings.ID);
        ClaimPacketStrings.write(b, areaName, ClaimPacketStrings.NAME);
        ClaimPacketStrings.write(b, inviter, ClaimPacketStrings.ID);
        // writeEnum sends the ordinal, so reordering ClaimRole's constants changes which role a
        // number means.
        b.writeEnum(role);
        ClaimPacketStrings.writeStrings(b, groups, ClaimPacketStrings.GROUP_NAME);
        b.writeVarInt(seconds);
    }

    @Override public Type<ClaimInvitationPayload> type() { return TYPE; }
}
