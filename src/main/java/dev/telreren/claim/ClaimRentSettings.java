/*
 * Holds one rent type's currency mode, item, cost, interval and grace. It is decoded through
 * CODEC, read from config, and turned into payments for the amount a player deposits. The interval
 * and grace are kept in seconds and converted to milliseconds for the ledger clock. valid() checks
 * the same ranges as the codec and also requires the item to parse as an identifier.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.TelreRenConfig;

import net.minecraft.resources.Identifier;

/** Rent currency, cost per interval, billing interval and grace period. */
public record ClaimRentSettings(
        ClaimPayment.Mode mode, String item, int cost, int intervalSeconds, int graceSeconds) {
    public static final Codec<ClaimRentSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.comapFlatMap(value -> {
                try { return DataResult.success(ClaimPayment.Mode.valueOf(value)); }
                catch (IllegalArgumentException ex) {
                    return DataResult.error(() -> "Unknown rent currency: " + value);
                }
            }, Enum::name).fieldOf("mode").forGetter(ClaimRentSettings::mode),
            Codec.STRING.fieldOf("item").forGetter(ClaimRentSettings::item),
            Codec.intRange(0, 100_000).fieldOf("cost").forGetter(ClaimRentSettings::cost),
            Codec.intRange(1, 31_536_000).fieldOf("interval").forGetter(ClaimRentSettings::intervalSeconds),
            Codec.intRange(0, 31_536_000).fieldOf("grace").forGetter(ClaimRentSettings::graceSeconds))
            .apply(i, ClaimRentSettings::new));

    public static ClaimRentSettings current() {
        return new ClaimRentSettings(TelreRenConfig.RENT_PAYMENT.get(),
                TelreRenConfig.RENT_ITEM.get(), TelreRenConfig.RENT_COST.get(),
                TelreRenConfig.RENT_INTERVAL.get(), TelreRenConfig.RENT_GRACE.get());
    }

    public static ClaimRentSettings current(ClaimRentType type) {
        return type.loaders()
                ? new ClaimRentSettings(TelreRenConfig.LOADER_RENT_PAYMENT.get(),
                        TelreRenConfig.LOADER_RENT_ITEM.get(),
                        TelreRenConfig.LOADER_RENT_COST.get(),
                        TelreRenConfig.LOADER_RENT_INTERVAL.get(),
                        TelreRenConfig.LOADER_RENT_GRACE.get())
                : current();
    }

    /**
     * Gives "xp" for XP mode and "item:" plus the item id for other modes, for example
     * "item:minecraft:emerald".
     */
    public String currency() { return mode == ClaimPayment.Mode.XP ? "xp" : "item:" + item; }

    public ClaimPayment payment(int amount) {
        return new ClaimPayment(mode, amount, item, amount);
    }

    public boolean valid() {
        return mode != null && item != null && item.length() <= 256 && Identifier.tryParse(item) != null
                && cost >= 0 && cost <= 100_000 && intervalSeconds >= 1 && intervalSeconds <= 31_536_000
                && graceSeconds >= 0 && graceSeconds <= 31_536_000;
    }

    public boolean usable() {
        // FREE mode is never usable here; ClaimRentConfig.usable() accepts FREE on its own terms.
        return valid() && mode != ClaimPayment.Mode.FREE && payment(1).usable();
    }

    /**
     * Multiplying by 1000L widens to long first, since 31_536_000 * 1000 would overflow an int.
     */
    public long intervalMillis() { return intervalSeconds * 1000L; }
    public long graceMillis() { return graceSeconds * 1000L; }
}
