package dev.telreren.api.v1;

/** Answer to an addon setting query, with what decided it. */
public record ClaimAccessResult(boolean allowed, Reason reason) {
    public enum Reason {
        UNKNOWN_SETTING, WRONG_KIND, OUTSIDE_CLAIM, FAKE_PLAYER_DENIED,
        SERVER_MODE, OWNER, ADMIN_BYPASS, PERSONAL, ROLE_DEFAULT, AREA_RULE, RULE_DEFAULT
    }
}
