package dev.telreren.claim;

/** The two rents: for claimed chunks and for chunk loaders. */
public enum ClaimRentType {
    CLAIMS("enableClaimRent", "claimRent", "better_claim.rent."),
    LOADERS("enableChunkLoaderRent", "chunkLoaderRent", "better_claim.rent.loader_");

    private final String enabledKey;
    private final String configPrefix;
    private final String textPrefix;

    ClaimRentType(String enabledKey, String configPrefix, String textPrefix) {
        this.enabledKey = enabledKey;
        this.configPrefix = configPrefix;
        this.textPrefix = textPrefix;
    }

    public boolean loaders() { return this == LOADERS; }

    /** Config key that turns this rent on. */
    public String enabledKey() { return enabledKey; }

    /** Start of this rent's config keys (Payment, Item, CostPerChunk, IntervalSeconds, GraceSeconds). */
    public String configPrefix() { return configPrefix; }

    /** Translation key of one of this rent's messages. */
    public String text(String suffix) { return textPrefix + suffix; }
}
