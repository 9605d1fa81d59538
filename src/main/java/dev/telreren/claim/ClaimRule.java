/*
 * Lists the area rules for events in a claim that no player directly causes. Each rule carries a
 * category and a default value, where true means the event is allowed, and a key, which is its
 * constant name in lower case.
 */
package dev.telreren.claim;

import java.util.Locale;

/** Area rules for what happens in a claim without a player's own action; {@code true} allows it. */
public enum ClaimRule {
    /**
     * Four category strings are in use: access, environment, technology and animals. PVP is the
     * only rule in access.
     */
    PVP("access", false),
    EXPLOSION_BLOCKS("environment", false),
    EXPLOSION_ENTITIES("environment", false),
    EXPLOSION_PLAYERS("environment", false),
    ENTITY_FIRE("environment", true),
    FIRE_SPREAD("environment", false),
    FLUID_CROSSING("environment", false),
    PLAYER_OTHER_DAMAGE("environment", true),
    PISTON_CROSSING("technology", false),
    MOB_PORTALS("technology", true),
    OTHER_PORTALS("technology", true),
    MOB_PRESSURE_PLATES("technology", true),
    OTHER_PRESSURE_PLATES("technology", true),
    MOB_TRIPWIRE("technology", true),
    OTHER_TRIPWIRE("technology", true),
    MOB_GRIEFING("animals", false),
    MOB_LOOT("animals", true),
    NATURAL_FRIENDLY("animals", true),
    NATURAL_HOSTILE("animals", true),
    SPAWNER_FRIENDLY("animals", true),
    SPAWNER_HOSTILE("animals", true),
    PROJECTILE_FRIENDLY("animals", true),
    PROJECTILE_HOSTILE("animals", true),
    PLAYER_MOB_DAMAGE("animals", true),
    RAIDS("animals", true);

    /**
     * Computed once per constant. Locale.ROOT keeps the key the same under any system locale, so
     * PLAYER_OTHER_DAMAGE gives player_other_damage.
     */
    private final String key = name().toLowerCase(Locale.ROOT);
    private final String category;
    private final boolean defaultValue;

    ClaimRule(String category, boolean defaultValue) {
        this.category = category;
        this.defaultValue = defaultValue;
    }

    public String key() { return key; }

    public String category() { return category; }

    public boolean defaultValue() { return defaultValue; }
}
