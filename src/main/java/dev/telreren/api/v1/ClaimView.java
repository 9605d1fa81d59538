package dev.telreren.api.v1;

import dev.telreren.claim.ClaimEntry;

import java.util.Map;

/** A snapshot of one claimed chunk for other mods; {@code owner} is a UUID string. */
public record ClaimView(String dimension, int x, int z, String owner, String ownerName, String name, String area,
        boolean serverClaim, boolean forceLoaded, Map<String, String> addonSettings) {
    public ClaimView {
        addonSettings = Map.copyOf(addonSettings);
    }

    public static ClaimView from(ClaimEntry claim) {
        return new ClaimView(claim.dimension, claim.x, claim.z, claim.owner, claim.ownerName, claim.name, claim.area,
                claim.isServerClaim(), claim.forceLoaded, claim.addonSettings);
    }
}
