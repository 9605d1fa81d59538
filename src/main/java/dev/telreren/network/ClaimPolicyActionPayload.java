/*
 * Encodes a policy edit as a request id, the action, the dimension, chunk x and z, the area id,
 * subject, key and value. write and the buffer constructor share this order. Each string is
 * checked against a ClaimPacketStrings limit on read: RESOURCE for the dimension, KEY for the key
 * and ID for the rest.
 */
package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A policy edit on the area holding chunk (x, z), or on the server rules for the ADMIN_ actions; answered with
 * a policy snapshot. subject is the role, group, person or mode the action names, key the rule or right.
 */
public record ClaimPolicyActionPayload(int requestId, Action action, String dimension, int x, int z, String area,
                                       String subject, String key, String value) implements CustomPacketPayload {
    public static final Type<ClaimPolicyActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "policy_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimPolicyActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimPolicyActionPayload::write, ClaimPolicyActionPayload::new);

    public enum Action {
        /**
         * Constants travel as ordinals through writeEnum, so both sides need the same order;
         * inserting one mid-list changes the meaning of every later number.
         */
        GET, ADMIN_GET, RULE, BASE_RIGHT, GROUP_RIGHT, PERSON_RIGHT, CREATE_GROUP, RENAME_GROUP, DELETE_GROUP,
        ADD_PERSON, REMOVE_PERSON, ADD_GROUP_PLAYER, GROUP_MEMBER, ADMIN_SET, ADMIN_PERMISSION, RESET, ADMIN_RESET
    }

    public ClaimPolicyActionPayload(RegistryFriendlyByteBuf b) {
        this(b.readVarInt(), b.readEnum(Action.class), b.readUtf(ClaimPacketStrings.RESOURCE),
                b.readVarInt(), b.readVarInt(), b.readUtf(ClaimPacketStrings.ID),
                b.readUtf(ClaimPacketStrings.ID), b.readUtf(ClaimPacketStrings.KEY),
                b.readUtf(ClaimPacketStrings.ID));
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        b.writeEnum(action);
        ClaimPacketStrings.write(b, dimension, ClaimPacketStrings.RESOURCE);
        b.writeVarInt(x);
        b.writeVarInt(z);
        ClaimPacketStrings.write(b, area, ClaimPacketStrings.ID);
        ClaimPacketStrings.write(b, subject, ClaimPacketStrings.ID);
        ClaimPacketStrings.write(b, key, ClaimPacketStrings.KEY);
        ClaimPacketStrings.write(b, value, ClaimPacketStrings.ID);
    }

    @Override public Type<ClaimPolicyActionPayload> type() { return TYPE; }
}
