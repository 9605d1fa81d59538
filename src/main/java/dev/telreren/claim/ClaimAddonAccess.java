/*
 * Turns one addon setting into an allowed-or-denied answer tagged with the step that settled it.
 * Rule-kind settings look only at the server mode, then the area's rule, then the server default.
 * Other kinds check, in order, owner, admin bypass, server mode, personal value and role default.
 */
package dev.telreren.claim;

import dev.telreren.api.v1.ClaimAccessResult;
import dev.telreren.api.v1.ClaimAccessResult.Reason;
import dev.telreren.api.v1.ClaimAddonSetting;

/** An addon setting's decision inside a claim, the same way builtin rules and rights decide. */
final class ClaimAddonAccess {
    private ClaimAddonAccess() {}

    static ClaimAccessResult evaluate(ClaimAddonSetting definition, ClaimServerRules rules, ClaimPolicy policy,
            String actorId, ClaimRole role, boolean adminBypass) {
        String key = definition.key();
        ClaimServerRules.Setting server = rules.addonSetting(definition);
        // A server mode other than OWNER overrides whatever the area stores. For example, mode
        // ALLOW yields (true, SERVER_MODE).
        if (definition.kind() == ClaimAddonSetting.Kind.RULE) {
            if (server.mode() != ClaimServerRules.Mode.OWNER) return serverMode(server.mode());
            Boolean value = policy.rules().get(key);
            return value != null ? new ClaimAccessResult(value, Reason.AREA_RULE)
                    : new ClaimAccessResult(server.defaultValue(), Reason.RULE_DEFAULT);
        }
        // Owner and admin bypass are checked before the server mode, so a server-wide denial still
        // lets them through; rule-kind settings never check either.
        if (role == ClaimRole.OWNER) return new ClaimAccessResult(true, Reason.OWNER);
        if (adminBypass) return new ClaimAccessResult(true, Reason.ADMIN_BYPASS);
        if (server.mode() != ClaimServerRules.Mode.OWNER) return serverMode(server.mode());
        Boolean personal = policy.personal(actorId, rights -> rights.get(key));
        if (personal != null) return new ClaimAccessResult(personal, Reason.PERSONAL);
        // Managers count as members; the role's stored override for this key wins over the
        // definition's default.
        boolean member = role == ClaimRole.MEMBER || role == ClaimRole.MANAGER;
        return new ClaimAccessResult((member ? policy.members() : policy.visitors()).getOrDefault(key,
                member ? definition.memberDefault() : definition.visitorDefault()), Reason.ROLE_DEFAULT);
    }

    /**
     * Only ALLOW gives true; any other non-OWNER mode denies.
     */
    private static ClaimAccessResult serverMode(ClaimServerRules.Mode mode) {
        return new ClaimAccessResult(mode == ClaimServerRules.Mode.ALLOW, Reason.SERVER_MODE);
    }
}
