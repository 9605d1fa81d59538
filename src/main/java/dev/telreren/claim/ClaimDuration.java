package dev.telreren.claim;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Durations for players: the largest unit of days, hours, minutes and seconds, and the next one if not zero. */
public final class ClaimDuration {
    private static final String[] UNITS = {"days", "hours", "minutes", "seconds"};
    private static final long[] SECONDS = {86_400L, 3_600L, 60L, 1L};

    private ClaimDuration() {}

    public static Component format(long seconds) {
        // Negative input counts as zero, and zero falls through to seconds, so it reads as 0
        // seconds.
        long left = Math.max(0L, seconds);
        int unit = 0;
        while (unit < UNITS.length - 1 && left < SECONDS[unit]) unit++;
        MutableComponent text = Component.translatable("better_claim.duration." + UNITS[unit], left / SECONDS[unit]);
        // For example, 3,725 s is 1 hour; the 125 s left give 2 minutes, and the last 5 s are
        // dropped.
        long next = unit < UNITS.length - 1 ? left % SECONDS[unit] / SECONDS[unit + 1] : 0;
        if (next > 0) text.append(" ").append(Component.translatable("better_claim.duration." + UNITS[unit + 1], next));
        return text;
    }
}
