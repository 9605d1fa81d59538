/*
 * Sends the viewer's reservation state for one dimension: its own pending seconds, combat seconds,
 * and batch and chunk counts, then a list of reserved cells. The buffer constructor and write
 * handle these in the same order, and each Cell encodes itself inside the list with its own pair
 * of methods.
 */
package dev.telreren.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The viewer's own pending reservations and the reserved cells (at most 4096) around the map centre. */
public record ClaimReservationPayload(String dimension, int ownSeconds, int combatSeconds, int ownBatches,
                                      int ownChunks, List<Cell> cells) implements CustomPacketPayload {
    public static final Type<ClaimReservationPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "reservations"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimReservationPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimReservationPayload::write, ClaimReservationPayload::new);

    /** A reserved chunk; recovery marks a rent recovery reservation rather than a claim delay. */
    public record Cell(int x, int z, String owner, int seconds, boolean recovery) {
        /**
         * Shorter form for an ordinary claim delay, with recovery set to false.
         */
        public Cell(int x, int z, String owner, int seconds) {
            this(x, z, owner, seconds, false);
        }

        /**
         * Reached only through Cell::new, which serves as the list element reader in the payload's
         * buffer constructor.
         */
        private Cell(RegistryFriendlyByteBuf b) {
            this(b.readVarInt(), b.readVarInt(), b.readUtf(ClaimPacketStrings.ID), b.readVarInt(),
                    b.readBoolean());
        }

        private void write(RegistryFriendlyByteBuf b) {
            b.writeVarInt(x);
            b.writeVarInt(z);
            ClaimPacketStrings.write(b, owner, ClaimPacketStrings.ID);
            b.writeVarInt(seconds);
            b.writeBoolean(recovery);
        }
    }

    public ClaimReservationPayload(RegistryFriendlyByteBuf b) {
        // The cell count is checked against ENTRIES through readList, and each cell's owner string
        // is bounded by the ID length.
        this(b.readUtf(ClaimPacketStrings.RESOURCE), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                b.readVarInt(), ClaimPacketStrings.readList(b, ClaimPacketStrings.ENTRIES, Cell::new));
    }

    private void write(RegistryFriendlyByteBuf b) {
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
        b.writeVarInt(ownSeconds);
        b.writeVarInt(combatSeconds);
        b.writeVarInt(ownBatches);
        b.writeVarInt(ownChunks);
        // writeList takes a writer lambda here, and the enclosing record can call Cell's private
        // write because both are in the same top-level type.
        ClaimPacketStrings.writeList(b, cells, (buf, cell) -> cell.write(buf));
    }

    @Override public Type<ClaimReservationPayload> type() { return TYPE; }
}
