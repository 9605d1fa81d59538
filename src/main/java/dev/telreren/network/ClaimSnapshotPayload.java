/*
 * Carries the claim map around a centre chunk to the client. It sends the centre and player
 * positions, the dimension, the viewer's counts, limit, XP cost and flags, and the server's own
 * counts, then a list of ShownClaim rows. ShownClaim.from builds a row from a stored ClaimEntry
 * with a role the caller supplies, and ShownClaim.read and write encode each row as a list
 * element. The buffer constructor and write keep one field order, which must stay matched.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimRole;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The claim map around a centre: the viewer's counts and limits and at most 4096 shown claims. */
public record ClaimSnapshotPayload(int centerX, int centerZ, int playerX, int playerZ, String dimension, int owned,
                                   int limit, int xpCost, boolean bypass, boolean admin, int serverOwned,
                                   int serverLoaders, List<ShownClaim> claims) implements CustomPacketPayload {
    public static final Type<ClaimSnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "map_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimSnapshotPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimSnapshotPayload::write, ClaimSnapshotPayload::new);

    /** One claimed chunk as the viewer sees it, with its area's name, owner and entry title. */
    public record ShownClaim(int x, int z, String name, String ownerId, String ownerName, ClaimRole role,
                             boolean forceLoaded, boolean entryTitleEnabled, String entryTitle,
                             String entrySubtitle) {
        /**
         * Copies the entry's fields as they are and takes the role from the caller, so the same
         * entry can show a different role to each viewer.
         */
        public static ShownClaim from(ClaimEntry entry, ClaimRole role) {
            return new ShownClaim(entry.x, entry.z, entry.name, entry.owner, entry.ownerName, role,
                    entry.forceLoaded, entry.entryTitleEnabled, entry.entryTitle, entry.entrySubtitle);
        }

        public boolean isServerClaim() {
            // equals is called on the constant, so a null ownerId yields false instead of
            // throwing.
            return ClaimEntry.SERVER_OWNER_ID.equals(ownerId);
        }

        /**
         * Used as ShownClaim::read for the list in the payload's buffer constructor, and it reads
         * fields in the order write writes them.
         */
        static ShownClaim read(RegistryFriendlyByteBuf b) {
            return new ShownClaim(b.readVarInt(), b.readVarInt(), b.readUtf(ClaimPacketStrings.NAME),
                    b.readUtf(ClaimPacketStrings.ID), b.readUtf(ClaimPacketStrings.ID),
                    b.readEnum(ClaimRole.class), b.readBoolean(), b.readBoolean(),
                    b.readUtf(ClaimPacketStrings.TITLE),
                    b.readUtf(ClaimPacketStrings.SUBTITLE));
        }

        void write(RegistryFriendlyByteBuf b) {
            b.writeVarInt(x);
            b.writeVarInt(z);
            ClaimPacketStrings.write(b, name, ClaimPacketStrings.NAME);
            ClaimPacketStrings.write(b, ownerId, ClaimPacketStrings.ID);
            // ownerName shares the ID length bound with ownerId, and the reader applies the same
            // bound.
            ClaimPacketStrings.write(b, ownerName, ClaimPacketStrings.ID);
            b.writeEnum(role);
            b.writeBoolean(forceLoaded);
            // Title and subtitle are written whether or not entryTitleEnabled is set.
            b.writeBoolean(entryTitleEnabled);
            ClaimPacketStrings.write(b, entryTitle, ClaimPacketStrings.TITLE);
            ClaimPacketStrings.write(b, entrySubtitle, ClaimPacketStrings.SUBTITLE);
        }
    }

    public ClaimSnapshotPayload(RegistryFriendlyByteBuf b) {
        // The twelve scalar fields come first in record order, followed by the claims list checked
        // against ENTRIES.
        this(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                b.readUtf(ClaimPacketStrings.RESOURCE), b.readVarInt(), b.readVarInt(),
                b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readVarInt(), b.readVarInt(),
                ClaimPacketStrings.readList(b, ClaimPacketStrings.ENTRIES, ShownClaim::read));
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(centerX);
        b.writeVarInt(centerZ);
        b.writeVarInt(playerX);
        b.writeVarInt(playerZ);
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
        b.writeVarInt(owned);
        b.writeVarInt(limit);
        b.writeVarInt(xpCost);
        b.writeBoolean(bypass);
        b.writeBoolean(admin);
        b.writeVarInt(serverOwned);
        b.writeVarInt(serverLoaders);
        ClaimPacketStrings.writeList(b, claims, (buf, claim) -> claim.write(buf));
    }

    @Override public Type<ClaimSnapshotPayload> type() { return TYPE; }
}
