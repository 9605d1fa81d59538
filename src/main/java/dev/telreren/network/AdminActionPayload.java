/*
 * Encodes the admin settings as one custom payload. write emits the fields in declaration order,
 * the buffer constructor reads them back in the same order, and STREAM_CODEC joins the two. The
 * nested payments, safety settings and rents encode themselves, with each rent behind a boolean
 * presence flag. valid combines the numeric bounds with the nested objects' own checks.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimSafetySettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The admin screen's settings; a null rent leaves that rent unchanged. */
public record AdminActionPayload(int limit, ClaimPayment claimPayment, int radius, boolean adjacent,
                                 boolean explosions, boolean operatorBypass, boolean chunkLoading, int loaderLimit,
                                 ClaimPayment loaderPayment, int serverLoaderLimit, boolean serverChunkLoading,
                                 ClaimSafetySettings safety, ClaimRentConfig rent,
                                 ClaimRentConfig loaderRent) implements CustomPacketPayload {
    public static final Type<AdminActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "admin_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AdminActionPayload::write, AdminActionPayload::new);

    public AdminActionPayload(RegistryFriendlyByteBuf b) {
        // Java evaluates these arguments left to right, so their order must match write exactly;
        // the two rents, for example, are read as rent and then loaderRent.
        this(b.readVarInt(), ClaimPayment.read(b), b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                b.readBoolean(), b.readVarInt(), ClaimPayment.read(b), b.readVarInt(), b.readBoolean(),
                ClaimSafetySettings.read(b), readRent(b), readRent(b));
    }

    /** The ranges of the config values these settings are written to. */
    public boolean valid() {
        // All bounds are inclusive: limit and serverLoaderLimit run from 0 to 100000, and radius
        // and loaderLimit from 0 to 256.
        return limit >= 0 && limit <= 100_000 && radius >= 0 && radius <= 256 && loaderLimit >= 0
                && loaderLimit <= 256 && serverLoaderLimit >= 0 && serverLoaderLimit <= 100_000
                && claimPayment.valid() && loaderPayment.valid() && safety.valid()
                && (rent == null || rent.valid()) && (loaderRent == null || loaderRent.valid());
    }

    public int xpCost() {
        return claimPayment.xp();
    }

    public int loaderCost() {
        return loaderPayment.xp();
    }

    private static ClaimRentConfig readRent(RegistryFriendlyByteBuf b) {
        // A false flag decodes as null, meaning no change; a true flag is followed by the encoded
        // rent.
        return b.readBoolean() ? ClaimRentConfig.read(b) : null;
    }

    private static void writeRent(RegistryFriendlyByteBuf b, ClaimRentConfig rent) {
        b.writeBoolean(rent != null);
        if (rent != null) rent.write(b);
    }

    private void write(RegistryFriendlyByteBuf b) {
        // A VarInt takes one byte below 128, so a limit of 100 costs one byte and 100000 costs
        // three.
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
        writeRent(b, rent);
        writeRent(b, loaderRent);
    }

    @Override public Type<AdminActionPayload> type() { return TYPE; }
}
