/*
 * Bundles one rent type's enabled flag, settings and recovery seconds. It can be read from or
 * written back to the config entries, and sent over the network in a fixed field order. Loader
 * rent has no recovery entry of its own, so current(type) gives loaders the default recovery time
 * and apply writes recovery only for claim rent.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Complete, immutable rent policy including the recovery time. */
public record ClaimRentConfig(
        boolean enabled, ClaimRentSettings settings, int recoverySeconds) {
    /**
     * 172_800 seconds is 48 hours.
     */
    public static final int DEFAULT_RECOVERY_SECONDS = 172_800;

    /** Uses the default recovery time. */
    public ClaimRentConfig(boolean enabled, ClaimRentSettings settings) {
        this(enabled, settings, DEFAULT_RECOVERY_SECONDS);
    }

    /**
     * Disabled, paid in XP, cost 10 per interval, an interval of 86_400 seconds (one day) and a
     * grace period of 259_200 seconds (three days).
     */
    public static final ClaimRentConfig DEFAULT = new ClaimRentConfig(false,
            new ClaimRentSettings(ClaimPayment.Mode.XP,
                    "minecraft:emerald", 10, 86_400, 259_200));

    public static ClaimRentConfig current() {
        return new ClaimRentConfig(TelreRenConfig.RENT_ENABLED.get(),
                ClaimRentSettings.current(), TelreRenConfig.RENT_RECOVERY.get());
    }

    /**
     * Loader configs always carry DEFAULT_RECOVERY_SECONDS.
     */
    public static ClaimRentConfig current(ClaimRentType type) {
        return type.loaders()
                ? new ClaimRentConfig(TelreRenConfig.LOADER_RENT_ENABLED.get(),
                        ClaimRentSettings.current(type))
                : current();
    }

    public static void apply(ClaimRentType type, ClaimRentConfig config) {
        // A null config leaves every entry untouched.
        if (config == null) return;
        var settings = config.settings();
        if (type.loaders()) {
            TelreRenConfig.LOADER_RENT_ENABLED.set(config.enabled());
            TelreRenConfig.LOADER_RENT_PAYMENT.set(settings.mode());
            TelreRenConfig.LOADER_RENT_ITEM.set(settings.item());
            TelreRenConfig.LOADER_RENT_COST.set(settings.cost());
            TelreRenConfig.LOADER_RENT_INTERVAL.set(settings.intervalSeconds());
            TelreRenConfig.LOADER_RENT_GRACE.set(settings.graceSeconds());
        } else {
            TelreRenConfig.RENT_ENABLED.set(config.enabled());
            TelreRenConfig.RENT_PAYMENT.set(settings.mode());
            TelreRenConfig.RENT_ITEM.set(settings.item());
            TelreRenConfig.RENT_COST.set(settings.cost());
            TelreRenConfig.RENT_INTERVAL.set(settings.intervalSeconds());
            TelreRenConfig.RENT_GRACE.set(settings.graceSeconds());
            TelreRenConfig.RENT_RECOVERY.set(config.recoverySeconds());
        }
    }

    public boolean valid() {
        // The recovery time may range from 0 to 31_536_000 seconds, which is 365 days.
        return settings != null && settings.valid()
                && recoverySeconds >= 0 && recoverySeconds <= 31_536_000;
    }

    /** A disabled or free policy is always usable; otherwise its currency must be usable. */
    public boolean usable() {
        // FREE is checked here because ClaimRentSettings.usable() is false for FREE mode.
        return valid() && (!enabled
                || settings.mode() == ClaimPayment.Mode.FREE || settings.usable());
    }

    /**
     * read must consume the fields in exactly this order.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeEnum(settings.mode());
        buf.writeUtf(settings.item(), 256);
        buf.writeVarInt(settings.cost());
        buf.writeVarInt(settings.intervalSeconds());
        buf.writeVarInt(settings.graceSeconds());
        buf.writeVarInt(recoverySeconds);
    }

    /**
     * No ranges are checked here; valid() must be called to reject out-of-range values.
     */
    public static ClaimRentConfig read(RegistryFriendlyByteBuf buf) {
        return new ClaimRentConfig(buf.readBoolean(),
                new ClaimRentSettings(buf.readEnum(ClaimPayment.Mode.class), buf.readUtf(256),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()),
                buf.readVarInt());
    }
}
