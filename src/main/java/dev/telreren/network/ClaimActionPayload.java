/*
 * Carries a claim map action together with its center, selected chunks, an option number, a text,
 * and the server-claims and dimension fields. The shorter constructors default value to "",
 * serverClaims to false and dimension to "". forServer and inDimension copy the record with one
 * field replaced. write and the buffer constructor share one field order, and strings are
 * length-checked through ClaimPacketStrings.
 */
package dev.telreren.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A claim map request or action. option is the view radius for REQUEST, the request id echoed by the
 * reply otherwise (role * 16 + permission for SET_RIGHT); value carries a text or the quoted preview nonce.
 */
public record ClaimActionPayload(Action action, int centerX, int centerZ, List<Chunk> chunks, int option,
                                 String value, boolean serverClaims, String dimension) implements CustomPacketPayload {
    public static final Type<ClaimActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "map_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimActionPayload::write, ClaimActionPayload::new);

    public enum Action {
        REQUEST, CLAIM, UNCLAIM, LOAD, UNLOAD, PREVIEW_CLAIM, PREVIEW_UNCLAIM, PREVIEW_LOAD, PREVIEW_UNLOAD,
        CANCEL_RESERVATION, SET_RIGHT, RENAME, TRUST_MEMBER, TRUST_MANAGER, UNTRUST, SET_ENTRY_TITLE,
        SET_ENTRY_SUBTITLE, TOGGLE_ENTRY_TITLE;

        /** A selection committed as one batch of chunks. */
        public boolean batch() {
            // These are the four committing actions; their PREVIEW_ twins answer to preview
            // instead, and the remaining actions answer to neither.
            return this == CLAIM || this == UNCLAIM || this == LOAD || this == UNLOAD;
        }

        /** A quote for a selection, answered with a preview. */
        public boolean preview() {
            return this == PREVIEW_CLAIM || this == PREVIEW_UNCLAIM || this == PREVIEW_LOAD || this == PREVIEW_UNLOAD;
        }
    }

    public record Chunk(int x, int z) {}

    public ClaimActionPayload(Action action, int centerX, int centerZ, List<Chunk> chunks, int option) {
        this(action, centerX, centerZ, chunks, option, "");
    }

    public ClaimActionPayload(Action action, int centerX, int centerZ, List<Chunk> chunks, int option, String value) {
        this(action, centerX, centerZ, chunks, option, value, false, "");
    }

    public ClaimActionPayload(RegistryFriendlyByteBuf b) {
        // readUtf rejects strings longer than the given maximum, so value is bounded by SUBTITLE
        // and dimension by RESOURCE, the same limits write uses.
        this(b.readEnum(Action.class), b.readVarInt(), b.readVarInt(),
                ClaimPacketStrings.readList(b, ClaimPacketStrings.ENTRIES, buf -> new Chunk(buf.readVarInt(), buf.readVarInt())),
                b.readVarInt(), b.readUtf(ClaimPacketStrings.SUBTITLE), b.readBoolean(),
                b.readUtf(ClaimPacketStrings.RESOURCE));
    }

    public ClaimActionPayload forServer(boolean server) {
        // Records cannot be changed, so each of these builds a new payload and carries every other
        // field across.
        return new ClaimActionPayload(action, centerX, centerZ, chunks, option, value, server, dimension);
    }

    public ClaimActionPayload inDimension(String id) {
        return new ClaimActionPayload(action, centerX, centerZ, chunks, option, value, serverClaims, id);
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeEnum(action);
        b.writeVarInt(centerX);
        b.writeVarInt(centerZ);
        // Each chunk is two VarInts: chunk (1, 5) takes 2 bytes, while a negative coordinate takes
        // 5 bytes on its own.
        ClaimPacketStrings.writeList(b, chunks, (buf, chunk) -> {
            buf.writeVarInt(chunk.x());
            buf.writeVarInt(chunk.z());
        });
        // For SET_RIGHT, role 2 with permission 3 travels as 2 * 16 + 3 = 35.
        b.writeVarInt(option);
        ClaimPacketStrings.write(b, value, ClaimPacketStrings.SUBTITLE);
        b.writeBoolean(serverClaims);
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
    }

    @Override public Type<ClaimActionPayload> type() { return TYPE; }
}
