/*
 * Defines the request the client sends for sharing an area and the Snapshot reply the server sends
 * back. Each is a separate payload with its own type and a codec named CODEC rather than
 * STREAM_CODEC. The request carries every field whatever the action, so unused fields still go on
 * the wire and must hold values that write can encode. Player and Group are list elements of the
 * Snapshot; Player encodes itself, while Snapshot reads and writes Group inline. For each type,
 * the buffer constructor and write must keep the same field order.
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
 * A player directory request or access change on the area holding chunk (x, z), answered with a Snapshot.
 * ONLINE looks up the given online players, ROSTER pages through the area's people (query, page); INVITE offers
 * role and groups to the players in ids, UPDATE changes them if they still are oldRole and oldGroups, REMOVE takes
 * the access away, CANCEL withdraws a pending offer; ACCEPT and DECLINE answer the invitation invitationId.
 */
public record ClaimSharingPayload(int requestId, Action action, String dimension, int x, int z, String area,
                                  List<UUID> ids, String query, int page, ClaimRole role, List<String> groups,
                                  ClaimRole oldRole, List<String> oldGroups,
                                  UUID invitationId) implements CustomPacketPayload {
    public static final Type<ClaimSharingPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "sharing"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimSharingPayload> CODEC =
            CustomPacketPayload.codec(ClaimSharingPayload::write, ClaimSharingPayload::new);

    /**
     * Sent as its ordinal through writeEnum, so the order of these constants is part of the wire
     * format.
     */
    public enum Action { ONLINE, ROSTER, INVITE, UPDATE, REMOVE, CANCEL, ACCEPT, DECLINE }

    /** A player of the directory; pending marks an offer not yet answered, personal a visitor with own rights. */
    public record Player(UUID id, String name, ClaimRole role, List<String> groups, boolean pending,
                         ClaimRole offeredRole, List<String> offeredGroups, boolean personal) {
        /**
         * Both group lists are checked against ENTRIES for their count and against ID for string
         * length, and both roles travel as enum ordinals.
         */
        private Player(RegistryFriendlyByteBuf b) {
            this(b.readUUID(), b.readUtf(ClaimPacketStrings.ID), b.readEnum(ClaimRole.class),
                    ClaimPacketStrings.readStrings(b, ClaimPacketStrings.ENTRIES, ClaimPacketStrings.ID), b.readBoolean(),
                    b.readEnum(ClaimRole.class),
                    ClaimPacketStrings.readStrings(b, ClaimPacketStrings.ENTRIES, ClaimPacketStrings.ID), b.readBoolean());
        }

        private void write(RegistryFriendlyByteBuf b) {
            b.writeUUID(id);
            ClaimPacketStrings.write(b, name, ClaimPacketStrings.ID);
            b.writeEnum(role);
            ClaimPacketStrings.writeStrings(b, groups, ClaimPacketStrings.ID);
            b.writeBoolean(pending);
            b.writeEnum(offeredRole);
            ClaimPacketStrings.writeStrings(b, offeredGroups, ClaimPacketStrings.ID);
            b.writeBoolean(personal);
        }
    }

    /**
     * Has no codec of its own: Snapshot reads and writes the id with the ID bound and the name
     * with the GROUP_NAME bound.
     */
    public record Group(String id, String name) {}

    /** The directory page; owner tells whether the viewer owns the area. */
    public record Snapshot(int requestId, String status, boolean owner, List<Player> players, List<Group> groups,
                           int page, int total) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("better_claim", "sharing_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        public Snapshot(RegistryFriendlyByteBuf b) {
            // Players come first and groups second, each list checked against ENTRIES, and then
            // page and total close the record in that order.
            this(b.readVarInt(), b.readUtf(ClaimPacketStrings.ID), b.readBoolean(),
                    ClaimPacketStrings.readList(b, ClaimPacketStrings.ENTRIES, Player::new),
                    ClaimPacketStrings.readList(b, ClaimPacketStrings.ENTRIES,
                            buf -> new Group(buf.readUtf(ClaimPacketStrings.ID),
                                    buf.readUtf(ClaimPacketStrings.GROUP_NAME))),
                    b.readVarInt(), b.readVarInt());
        }

        private void write(RegistryFriendlyByteBuf b) {
            b.writeVarInt(requestId);
            ClaimPacketStrings.write(b, status, ClaimPacketStrings.ID);
            b.writeBoolean(owner);
            // Each player's own write appends its fields inside the list that writeList frames.
            ClaimPacketStrings.writeList(b, players, (buf, player) -> player.write(buf));
            ClaimPacketStrings.writeList(b, groups, (buf, group) -> {
                ClaimPacketStrings.write(buf, group.id(), ClaimPacketStrings.ID);
                ClaimPacketStrings.write(buf, group.name(), ClaimPacketStrings.GROUP_NAME);
            });
            b.writeVarInt(page);
            b.writeVarInt(total);
        }

        @Override public Type<Snapshot> type() { return TYPE; }
    }

    public ClaimSharingPayload(RegistryFriendlyByteBuf b) {
        // The request lists are checked against PAGE, not ENTRIES: ids and both group lists each
        // use that bound, and query uses the SEARCH length.
        this(b.readVarInt(), b.readEnum(Action.class), b.readUtf(ClaimPacketStrings.RESOURCE),
                b.readVarInt(), b.readVarInt(), b.readUtf(ClaimPacketStrings.ID),
                ClaimPacketStrings.readList(b, ClaimPacketStrings.PAGE, buf -> buf.readUUID()),
                b.readUtf(ClaimPacketStrings.SEARCH), b.readVarInt(), b.readEnum(ClaimRole.class),
                ClaimPacketStrings.readStrings(b, ClaimPacketStrings.PAGE, ClaimPacketStrings.ID),
                b.readEnum(ClaimRole.class), ClaimPacketStrings.readStrings(b, ClaimPacketStrings.PAGE, ClaimPacketStrings.ID),
                ClaimPacketStrings.readOptionalId(b));
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        // The action goes second, right after requestId, so a reader has it before any of the
        // fields whose meaning it decides.
        b.writeEnum(action);
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
        b.writeVarInt(x);
        b.writeVarInt(z);
        ClaimPacketStrings.write(b, area, ClaimPacketStrings.ID);
        // The ids are written as raw UUIDs, sixteen bytes each, inside the list that writeList
        // frames.
        ClaimPacketStrings.writeList(b, ids, (buf, id) -> buf.writeUUID(id));
        ClaimPacketStrings.write(b, query, ClaimPacketStrings.SEARCH);
        b.writeVarInt(page);
        // role and oldRole are both written with writeEnum, which takes the ordinal, so neither
        // may be null even for actions that ignore them.
        b.writeEnum(role);
        ClaimPacketStrings.writeStrings(b, groups, ClaimPacketStrings.ID);
        b.writeEnum(oldRole);
        ClaimPacketStrings.writeStrings(b, oldGroups, ClaimPacketStrings.ID);
        // invitationId goes through writeOptionalId, paired with readOptionalId as the last read
        // in the buffer constructor.
        ClaimPacketStrings.writeOptionalId(b, invitationId);
    }

    @Override public Type<ClaimSharingPayload> type() { return TYPE; }
}
