package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * An action on the area holding chunk (x, z) of a dimension, answered with an area snapshot.
 * LIST and SERVER_LIST page through the viewer's or the server's areas: option is the page, value the search.
 */
public record ClaimAreaActionPayload(int requestId, Action action, String dimension, int x, int z, String area,
                                     int option, String value) implements CustomPacketPayload {
    public static final Type<ClaimAreaActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "area_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAreaActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimAreaActionPayload::write, ClaimAreaActionPayload::new);

    public enum Action { GET, LIST, SERVER_LIST, RENAME, UNTRUST, TOGGLE_ENTRY_TITLE }

    public ClaimAreaActionPayload(RegistryFriendlyByteBuf b) {
        this(b.readVarInt(), b.readEnum(Action.class), b.readUtf(ClaimPacketStrings.RESOURCE),
                b.readVarInt(), b.readVarInt(), b.readUtf(ClaimPacketStrings.ID), b.readVarInt(),
                b.readUtf(ClaimPacketStrings.SEARCH));
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        b.writeEnum(action);
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
        b.writeVarInt(x);
        b.writeVarInt(z);
        ClaimPacketStrings.write(b, area, ClaimPacketStrings.ID);
        b.writeVarInt(option);
        ClaimPacketStrings.write(b, value, ClaimPacketStrings.SEARCH);
    }

    @Override public Type<ClaimAreaActionPayload> type() { return TYPE; }
}
