/*
 * Carries one reply about an area's policy from server to client as a custom payload. The buffer
 * constructor and write walk the same ten fields in the same order, so any field added, removed or
 * moved must change both together, or every field after it is read from the wrong bytes. The
 * policy and the server rules are encoded by their own helpers, and STREAM_CODEC ties write and
 * the buffer constructor to the payload type.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimServerRules;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * An area's policy as the viewer may edit it (or the server rules alone for admins), with the legacy right masks
 * and a pending PvP change: pvpSeconds until it turns to pvpTarget.
 */
public record ClaimPolicySnapshotPayload(int requestId, String status, boolean editable, boolean owner,
                                         int visitorRights, int memberRights, ClaimPolicy policy,
                                         ClaimServerRules serverRules, int pvpSeconds,
                                         boolean pvpTarget) implements CustomPacketPayload {
    public static final Type<ClaimPolicySnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "policy_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimPolicySnapshotPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimPolicySnapshotPayload::write, ClaimPolicySnapshotPayload::new);

    public ClaimPolicySnapshotPayload(RegistryFriendlyByteBuf b) {
        // Status is read with the ID length bound, and the server rules come through the same
        // readRules that ClaimServerRulesPayload uses, so both packets share one encoding of the
        // rules.
        this(b.readVarInt(), b.readUtf(ClaimPacketStrings.ID), b.readBoolean(), b.readBoolean(),
                b.readVarInt(), b.readVarInt(), ClaimPolicy.read(b), ClaimServerRulesPayload.readRules(b),
                b.readVarInt(), b.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        ClaimPacketStrings.write(b, status, ClaimPacketStrings.ID);
        b.writeBoolean(editable);
        b.writeBoolean(owner);
        b.writeVarInt(visitorRights);
        b.writeVarInt(memberRights);
        policy.write(b);
        ClaimServerRulesPayload.writeRules(b, serverRules);
        b.writeVarInt(pvpSeconds);
        b.writeBoolean(pvpTarget);
    }

    @Override public Type<ClaimPolicySnapshotPayload> type() { return TYPE; }
}
