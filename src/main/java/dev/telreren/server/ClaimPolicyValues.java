package dev.telreren.server;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rule and right values of an area as the menus and the console list them, the way the policy screen shows
 * them: kind is "visitor", "member", "rule" or "group" (with a group id); keys are builtin keys or addon ids.
 */
public final class ClaimPolicyValues {
    private ClaimPolicyValues() {}

    /** Every rule key (rules) or right key (PvP is a rule), builtin then addon. */
    public static List<String> keys(boolean rules) {
        ArrayList<String> keys = new ArrayList<>();
        if (rules) for (ClaimRule rule : ClaimRule.values()) keys.add(rule.key());
        else for (ClaimPermission right : ClaimPermission.values())
            if (right != ClaimPermission.PVP) keys.add(right.key());
        for (ClaimAddonSetting addon : ClaimAddonRegistry.definitions())
            if (addon.kind() == (rules ? ClaimAddonSetting.Kind.RULE : ClaimAddonSetting.Kind.PERMISSION))
                keys.add(addon.key());
        return keys;
    }

    /** The server's mode and default for the key; IllegalArgumentException for an unknown one. */
    public static ClaimServerRules.Setting setting(ClaimServerRules server, String key, boolean rules) {
        ClaimAddonSetting addon = addon(key, rules);
        if (addon != null) return server.addonSetting(addon);
        return rules ? server.setting(rule(key)) : server.permissionSetting(right(key));
    }

    /** The area's own value: "true", "false" or "inherit". */
    public static String stored(ClaimEntry c, String kind, String groupId, String key) {
        Boolean value = values(c, kind, groupId).get(key);
        return value == null ? "inherit" : value.toString();
    }

    /** The value that applies with the server modes aside; null where the kind inherits (groups). */
    public static Boolean effective(ClaimEntry c, ClaimServerRules server, String kind, String groupId,
            String key) {
        boolean rules = kind.equals("rule");
        Map<String, Boolean> values = values(c, kind, groupId);
        ClaimAddonSetting addon = addon(key, rules);
        if (addon != null) {
            Boolean value = values.get(key);
            if (value != null || kind.equals("group")) return value;
            return rules ? server.addonSetting(addon).defaultValue()
                    : kind.equals("member") ? addon.memberDefault() : addon.visitorDefault();
        }
        if (rules) return values.getOrDefault(key, server.setting(rule(key)).defaultValue());
        if (kind.equals("group")) return ClaimPolicy.inherited(values, right(key));
        return ClaimEntry.baseAllows(kind.equals("member") ? ClaimRole.MEMBER : ClaimRole.VISITOR, right(key),
                c.policy, c.memberRights, c.visitorRights);
    }

    private static Map<String, Boolean> values(ClaimEntry c, String kind, String groupId) {
        return switch (kind) {
            case "visitor" -> c.policy.visitors();
            case "member" -> c.policy.members();
            case "rule" -> c.policy.rules();
            case "group" -> {
                ClaimPolicy.Group group = c.policy.group(groupId);
                if (group == null) throw new IllegalArgumentException();
                yield group.rights();
            }
            default -> throw new IllegalArgumentException();
        };
    }

    private static ClaimAddonSetting addon(String key, boolean rules) {
        if (!key.contains(":")) return null;
        ClaimAddonSetting addon = ClaimAddonRegistry.get(key);
        if (addon == null || addon.kind() != (rules ? ClaimAddonSetting.Kind.RULE : ClaimAddonSetting.Kind.PERMISSION))
            throw new IllegalArgumentException();
        return addon;
    }

    private static ClaimRule rule(String key) {
        return ClaimRule.valueOf(key.toUpperCase(Locale.ROOT));
    }

    private static ClaimPermission right(String key) {
        return ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT));
    }
}
