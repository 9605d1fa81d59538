/*
 * Builds the rent bank's subtitle and hint from translation keys whose suffix names the rents that
 * are on.
 */
package dev.telreren.claim;

import net.minecraft.network.chat.Component;

/** Texts of the rent bank, which differ with the rents that are on. */
public final class ClaimRentText {
    private ClaimRentText() {}

    public static Component subtitle(boolean claimRent, boolean loaderRent) {
        return Component.translatable("better_claim.rent.bank_subtitle_" + kinds(claimRent, loaderRent));
    }

    public static Component hint(boolean claimRent, boolean loaderRent) {
        return Component.translatable("better_claim.rent.bank_hint_" + kinds(claimRent, loaderRent));
    }

    private static String kinds(boolean claimRent, boolean loaderRent) {
        // Claims is also the suffix when neither rent is on: (false, false) gives "claims".
        return claimRent && loaderRent ? "both" : loaderRent ? "loaders" : "claims";
    }
}
