package dev.telreren.claim;

import java.util.Locale;

/**
 * What a player may do in someone else's claim. The first 13 constants are the legacy rights held as bits in
 * {@link ClaimEntry#visitorRights} and {@link ClaimEntry#memberRights}; the others fall back to a parent right or,
 * at the root, to their public default (members are allowed everything but fake players).
 */
public enum ClaimPermission {
    BREAK("building", null, false),
    PLACE("building", null, false),
    INTERACT("use", null, false),
    CONTAINERS("use", null, false),
    ENTITIES("animals", null, false),
    ENTITY_DAMAGE("animals", null, false),
    PVP("access", null, false),
    BUCKETS("building", null, false),
    VEHICLES("use", null, false),
    ITEM_FRAMES("building", null, false),
    ARMOR_STANDS("building", null, false),
    TRADE("animals", null, false),
    ENDER_PEARLS("access", null, false),
    ENTER("access", null, true),
    PORTALS("access", null, true),
    CHORUS_FRUIT("access", ENDER_PEARLS, false),
    ITEM_PICKUP("environment", null, true),
    XP_PICKUP("environment", ITEM_PICKUP, true),
    ITEM_DROP("environment", null, true),
    FAKE_PLAYERS("technology", null, false),
    HARVEST("building", BREAK, false),
    PLANT("building", PLACE, false),
    FERTILIZE("building", PLANT, false),
    TRAMPLE("environment", BREAK, false),
    TOOLS("building", BREAK, false),
    SIGNS("use", INTERACT, false),
    DOORS("use", INTERACT, false),
    TRAPDOORS("use", DOORS, false),
    GATES("use", DOORS, false),
    BUTTONS("technology", INTERACT, false),
    LEVERS("technology", INTERACT, false),
    PRESSURE_PLATES("technology", INTERACT, false),
    TRIPWIRE("technology", INTERACT, false),
    PROJECTILE_BUTTONS("technology", BUTTONS, false),
    PROJECTILE_TARGETS("technology", INTERACT, false),
    BEDS("use", INTERACT, false),
    WORKSTATIONS("use", INTERACT, false),
    ANVILS("use", WORKSTATIONS, false),
    ENCHANTING("use", WORKSTATIONS, false),
    BEACONS("use", WORKSTATIONS, false),
    ENDER_CHESTS("use", INTERACT, false),
    CHESTS("use", CONTAINERS, false),
    BARRELS("use", CONTAINERS, false),
    SHULKERS("use", CONTAINERS, false),
    FURNACES("use", CONTAINERS, false),
    JUKEBOXES("use", CONTAINERS, false),
    HOPPERS("technology", CONTAINERS, false),
    DISPENSERS("technology", CONTAINERS, false),
    MACHINES("technology", CONTAINERS, false),
    FEED_BREED("animals", ENTITIES, false),
    TAME("animals", ENTITIES, false),
    SHEAR("animals", ENTITIES, false),
    RIDE("animals", ENTITIES, false),
    VILLAGER_CHANGE("animals", ENTITIES, false),
    ANIMAL_DAMAGE("animals", ENTITY_DAMAGE, false),
    VILLAGER_DAMAGE("animals", ENTITY_DAMAGE, false);

    /** Rights held in the legacy bit masks. */
    public static final int LEGACY = 13;
    private final String key = name().toLowerCase(Locale.ROOT);
    private final String category;
    private final ClaimPermission fallback;
    private final boolean publicDefault;

    ClaimPermission(String category, ClaimPermission fallback, boolean publicDefault) {
        this.category = category;
        this.fallback = fallback;
        this.publicDefault = publicDefault;
    }

    public String key() { return key; }

    /** Key of the server-wide mode in {@link ClaimServerRules#settings()}. */
    public String serverKey() { return "permission." + key; }

    public String category() { return category; }

    public ClaimPermission fallback() { return fallback; }

    public boolean publicDefault() { return publicDefault; }

    public int bit() { return ordinal() < LEGACY ? 1 << ordinal() : 0; }

    /** Legacy rights a new claim gives its members: all of them (PvP is an area rule). */
    public static int defaultMemberRights() {
        return (1 << LEGACY) - 1 & ~PVP.bit();
    }
}
