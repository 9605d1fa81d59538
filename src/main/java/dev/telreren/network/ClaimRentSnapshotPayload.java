/*
 * Carries the state of one rent account to the client, with its rent settings flattened into five
 * separate fields on the wire. The buffer constructor and write must list the fields in the same
 * order, and withBalance makes a copy that changes only the balance.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimRentType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One rent account (claims or loaders); nextSeconds and graceSeconds are -1 when nothing is due or overdue. */
public record ClaimRentSnapshotPayload(int requestId, String status, boolean enabled, boolean usable,
                                       ClaimRentSettings settings, long balance, long debt, int chunks,
                                       long nextSeconds, long graceSeconds,
                                       ClaimRentType rentType) implements CustomPacketPayload {
    public static final Type<ClaimRentSnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "rent_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRentSnapshotPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimRentSnapshotPayload::write, ClaimRentSnapshotPayload::new);

    public ClaimRentSnapshotPayload(RegistryFriendlyByteBuf b) {
        // The five settings values are passed positionally to the ClaimRentSettings constructor,
        // so the accessor order used in write must stay in step with that constructor's parameter
        // order.
        this(b.readVarInt(), b.readUtf(ClaimPacketStrings.ID), b.readBoolean(), b.readBoolean(),
                new ClaimRentSettings(b.readEnum(ClaimPayment.Mode.class),
                        b.readUtf(ClaimPacketStrings.RESOURCE), b.readVarInt(), b.readVarInt(),
                        b.readVarInt()),
                b.readLong(), b.readLong(), b.readVarInt(), b.readLong(), b.readLong(), b.readEnum(ClaimRentType.class));
    }

    /**
     * Returns a new record with every other field kept; for example, a snapshot with balance 10
     * becomes one with balance 25 and the same debt, chunks and timers.
     */
    public ClaimRentSnapshotPayload withBalance(long value) {
        return new ClaimRentSnapshotPayload(requestId, status, enabled, usable, settings, value, debt, chunks,
                nextSeconds, graceSeconds, rentType);
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(requestId);
        ClaimPacketStrings.write(b, status, ClaimPacketStrings.ID);
        b.writeBoolean(enabled);
        b.writeBoolean(usable);
        b.writeEnum(settings.mode());
        ClaimPacketStrings.write(b, settings.item(), ClaimPacketStrings.RESOURCE);
        b.writeVarInt(settings.cost());
        b.writeVarInt(settings.intervalSeconds());
        b.writeVarInt(settings.graceSeconds());
        // Balance, debt and the two timers are full longs, so the -1 that marks nothing due is
        // written as eight bytes and read back exactly.
        b.writeLong(balance);
        b.writeLong(debt);
        b.writeVarInt(chunks);
        b.writeLong(nextSeconds);
        b.writeLong(graceSeconds);
        b.writeEnum(rentType);
    }

    @Override public Type<ClaimRentSnapshotPayload> type() { return TYPE; }
}
