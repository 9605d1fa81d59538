/*
 * Carries a snapshot of the server's claim settings to a client as a custom network payload. The
 * snapshot covers the open and accepted flags, claim and loader limits, payment rules, radius,
 * protection toggles, safety settings and two rent configs. `current` fills it from live config
 * values. The codec sends it with `write` and rebuilds it through the buffer constructor, so both
 * must keep the same field order. Each shorter constructor passes a default for one or more
 * trailing fields and chains to a longer one, ending at the canonical constructor.
 */
package dev.telreren.network;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimSafetySettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment,
                                   int radius, boolean adjacent, boolean explosions, boolean operatorBypass,
                                   boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
                                   int serverLoaderLimit, boolean serverChunkLoading,
                                   ClaimSafetySettings safety, ClaimRentConfig rent,
                                   ClaimRentConfig loaderRent) implements CustomPacketPayload {
    /**
     * Channel id that the payload is registered and matched under; both sides must use the same
     * namespace and path.
     */
    public static final Type<AdminSnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "admin_snapshot_v2"));
    /**
     * Pairs the private `write` with the buffer-reading constructor, so encoding and decoding stay
     * inside this record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminSnapshotPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AdminSnapshotPayload::write, AdminSnapshotPayload::new);

    /**
     * Sets `loaderRent` to `ClaimRentConfig.DEFAULT` when only the claim rent is known.
     */
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment,
                                int radius, boolean adjacent, boolean explosions, boolean operatorBypass,
                                boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
                                int serverLoaderLimit, boolean serverChunkLoading, ClaimSafetySettings safety,
                                ClaimRentConfig rent) {
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass,
                chunkLoading, loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading,
                safety, rent, ClaimRentConfig.DEFAULT);
    }

    /**
     * Defaults `rent`, then reaches the constructor above, which also defaults `loaderRent`.
     */
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment,
                                int radius, boolean adjacent, boolean explosions, boolean operatorBypass,
                                boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
                                int serverLoaderLimit, boolean serverChunkLoading, ClaimSafetySettings safety) {
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass,
                chunkLoading, loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading,
                safety, ClaimRentConfig.DEFAULT);
    }

    /**
     * Supplies `ClaimSafetySettings.DEFAULT`, and both rent configs default further down the
     * chain.
     */
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment,
                                int radius, boolean adjacent, boolean explosions, boolean operatorBypass,
                                boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
                                int serverLoaderLimit, boolean serverChunkLoading) {
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass,
                chunkLoading, loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading,
                ClaimSafetySettings.DEFAULT);
    }

    /**
     * Assumes chunk loading on, a loader limit of 4 and a loader cost of 100 XP, then goes through
     * the XP-cost constructor below.
     */
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, int xpCost, int radius,
                                boolean adjacent, boolean explosions, boolean operatorBypass) {
        this(open, accepted, limit, xpCost, radius, adjacent, explosions, operatorBypass, true, 4, 100);
    }

    /**
     * Wraps both plain costs with `ClaimPayment.xp` and sets the server loader limit to 0. The
     * next constructor then turns server chunk loading on, and safety and both rents take their
     * defaults.
     */
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, int xpCost, int radius,
                                boolean adjacent, boolean explosions, boolean operatorBypass, boolean chunkLoading,
                                int loaderLimit, int loaderCost) {
        this(open, accepted, limit, ClaimPayment.xp(xpCost), radius, adjacent, explosions,
                operatorBypass, chunkLoading, loaderLimit, ClaimPayment.xp(loaderCost), 0);
    }

    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment,
                                int radius, boolean adjacent, boolean explosions, boolean operatorBypass,
                                boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
                                int serverLoaderLimit) {
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass,
                chunkLoading, loaderLimit, loaderPayment, serverLoaderLimit, true);
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in exactly the order `write`
     * emits them. Ints are VarInts, and the nested types read their own encodings. Swapping any
     * two reads would shift every later field.
     */
    public AdminSnapshotPayload(RegistryFriendlyByteBuf b) {
        this(b.readBoolean(), b.readBoolean(), b.readVarInt(), ClaimPayment.read(b), b.readVarInt(),
                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readVarInt(),
                ClaimPayment.read(b), b.readVarInt(), b.readBoolean(), ClaimSafetySettings.read(b),
                ClaimRentConfig.read(b), ClaimRentConfig.read(b));
    }

    /**
     * Returns only the XP amount held in `claimPayment`, matching the int-cost constructors that
     * build payments with `ClaimPayment.xp`.
     */
    public int xpCost() {
        return claimPayment.xp();
    }

    public int loaderCost() {
        return loaderPayment.xp();
    }

    /**
     * Reads every config value at call time, so a fresh call reflects current settings. The two
     * rent configs come from `ClaimRentConfig.current()` and from
     * `current(ClaimRentType.LOADERS)`.
     */
    public static AdminSnapshotPayload current(boolean open, boolean accepted) {
        return new AdminSnapshotPayload(open, accepted, TelreRenConfig.MAX_CLAIMS.get(), ClaimPayment.claims(), TelreRenConfig.CLAIM_RADIUS.get(),
                TelreRenConfig.REQUIRE_ADJACENT.get(), TelreRenConfig.PROTECT_EXPLOSIONS.get(),
                TelreRenConfig.ADMIN_BYPASS.get(), TelreRenConfig.CHUNK_LOADING.get(),
                TelreRenConfig.MAX_LOADERS.get(), ClaimPayment.loaders(),
                TelreRenConfig.MAX_SERVER_LOADERS.get(), TelreRenConfig.SERVER_CHUNK_LOADING.get(),
                ClaimSafetySettings.current(), ClaimRentConfig.current(), ClaimRentConfig.current(ClaimRentType.LOADERS));
    }

    /**
     * The field order here defines the wire format and must match the buffer constructor one for
     * one.
     */
    private void write(RegistryFriendlyByteBuf b) {
        b.writeBoolean(open);
        b.writeBoolean(accepted);
        b.writeVarInt(limit);
        claimPayment.write(b);
        b.writeVarInt(radius);
        b.writeBoolean(adjacent);
        b.writeBoolean(explosions);
        b.writeBoolean(operatorBypass);
        b.writeBoolean(chunkLoading);
        b.writeVarInt(loaderLimit);
        loaderPayment.write(b);
        b.writeVarInt(serverLoaderLimit);
        b.writeBoolean(serverChunkLoading);
        safety.write(b);
        rent.write(b);
        loaderRent.write(b);
    }

    @Override public Type<AdminSnapshotPayload> type() { return TYPE; }
}
