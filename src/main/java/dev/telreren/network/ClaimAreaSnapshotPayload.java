/*
 * Encodes a reply as the request id, a status string, a list of areas, a page number and a total,
 * in that order on both sides. Each Area writes its id, dimension, ShownClaim, the two viewer
 * flags, its chunk count and its welcome style, and reads them back the same way. The
 * three-argument constructor fills in page 0 and a total equal to the list size.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimWelcomeStyle;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The reply to an area or welcome action: one area (none when it is gone) or a page of the area list. */
public record ClaimAreaSnapshotPayload(int requestId, String status, List<Area> areas, int page,
                                       int total) implements CustomPacketPayload {
    public static final Type<ClaimAreaSnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "area_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAreaSnapshotPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimAreaSnapshotPayload::write, ClaimAreaSnapshotPayload::new);

    /** An area, shown through one of its chunks; owner and editable are the viewer's rights on it. */
    public record Area(String id, String dimension, ClaimSnapshotPayload.ShownClaim claim, boolean owner,
                       boolean editable, int chunks, ClaimWelcomeStyle welcomeStyle) {
        /**
         * Private, and reached only through Area::new in the list reader of the outer constructor.
         */
        private Area(RegistryFriendlyByteBuf b) {
            this(b.readUtf(ClaimPacketStrings.ID), b.readUtf(ClaimPacketStrings.RESOURCE),
                    ClaimSnapshotPayload.ShownClaim.read(b), b.readBoolean(), b.readBoolean(), b.readVarInt(),
                    ClaimWelcomeStyle.read(b));
        }

        private void write(RegistryFriendlyByteBuf b) {
            ClaimPacketStrings.write(b, id, ClaimPacketStrings.ID);
            ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
            claim.write(b);
            b.writeBoolean(owner);
            b.writeBoolean(editable);
            b.writeVarInt(chunks);
            welcomeStyle.write(b);
        }
    }

    public ClaimAreaSnapshotPayload(int requestId, String status, List<Area> areas) {
        // For a single area this gives page 0 and total 1; for an area that is gone, an empty list
        // gives total 0.
        this(requestId, status, areas, 0, areas.size());
    }

    public ClaimAreaSnapshotPayload(RegistryFriendlyByteBuf b) {
        // status is bounded by the ID length when read.
        this(b.readVarInt(), b.readUtf(ClaimPacketStrings.ID),
                ClaimPacketStrings.readList(b, ClaimPacketStrings.ENTRIES, Area::new), b.readVarInt(), b.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        ClaimPacketStrings.write(b, status, ClaimPacketStrings.ID);
        // Each area delegates to its own write, so a field added to Area must go into both write
        // and its buffer constructor.
        ClaimPacketStrings.writeList(b, areas, (buf, area) -> area.write(buf));
        b.writeVarInt(page);
        b.writeVarInt(total);
    }

    @Override public Type<ClaimAreaSnapshotPayload> type() { return TYPE; }
}
