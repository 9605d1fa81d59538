/*
 * Applies one policy request from a client and answers it with a snapshot. process sends ADMIN_
 * actions to admin, which edits the server-wide modes and defaults. Every other action first needs
 * the area found and the sender allowed to manage it, then goes to change, which builds the next
 * ClaimPolicy from the area's current one and stores it with manager.policy. Values travel as the
 * strings "true", "false" and "inherit", read through VALUES, and every branch's status goes back
 * in the snapshot.
 */
package dev.telreren.server;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyActionPayload.Action;
import dev.telreren.network.ClaimPolicySnapshotPayload;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserNameToIdResolver;

/**
 * Rules, rights, groups and people of an area, and the server rules for admins (the ADMIN_ actions), for the
 * console, the vanilla menus and the policy screen alike. Each request is answered once, before returning.
 * Managers edit rules and base rights and put people in their own groups; groups and people are the owner's.
 */
public final class ClaimPolicyActions {
    /**
     * An empty Optional clears the area's own value so it inherits. Any other word gives null from
     * get: the area paths and builtin server rules refuse it as "invalid", an addon server setting
     * keeps its current default, and a server permission never reads the value.
     */
    private static final Map<String, Optional<Boolean>> VALUES =
            Map.of("true", Optional.of(true), "false", Optional.of(false), "inherit", Optional.empty());

    private ClaimPolicyActions() {}

    public static void process(ServerPlayer p, ClaimPolicyActionPayload packet,
            Consumer<ClaimPolicySnapshotPayload> reply) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        // Admin requests are told apart by the enum name alone and never look up an area, so their
        // snapshot always carries the empty policy.
        boolean admin = packet.action().name().startsWith("ADMIN_");
        ClaimEntry c = admin ? null
                : ClaimAreaActions.find(manager, packet.dimension(), packet.x(), packet.z(), packet.area());
        // Checks run in this order: an area not found again gives "area_changed", one the sender
        // may not manage gives "not_owner", GET only reads, and only then does change touch
        // anything.
        String status = admin ? ClaimManager.isAdmin(p) ? admin(p, manager, packet) : "admin_only"
                : c == null ? "area_changed" : !manager.mayManage(p, c) ? "not_owner"
                : packet.action() == Action.GET ? "ok" : change(p, manager, c, packet);
        // Looked up again so the snapshot shows the area after the change; if it is gone or no
        // longer manageable, the empty snapshot goes out, still carrying the status.
        if (c != null) c = ClaimAreaActions.find(manager, packet.dimension(), packet.x(), packet.z(), packet.area());
        ClaimServerRules rules = manager.resolvedServerRules();
        // True only for an admin sending an ADMIN_ action; anyone else sending one gets both flags
        // false along with "admin_only".
        boolean shown = admin && ClaimManager.isAdmin(p);
        reply.accept(c == null || !manager.mayManage(p, c)
                ? new ClaimPolicySnapshotPayload(packet.requestId(), status, shown, shown, 0, 0, ClaimPolicy.EMPTY,
                        rules, 0, false)
                : new ClaimPolicySnapshotPayload(packet.requestId(), status, true, manager.mayManageManagers(p, c),
                        c.visitorRights, c.memberRights, c.policy, rules, manager.safety().pvpSeconds(c),
                        manager.safety().pvpTarget(c)));
    }

    /**
     * ADMIN_SET names a rule in key, any other action here a permission; subject names the mode,
     * case-insensitive. E.g. subject "deny", key "fire_spread", value "false" becomes
     * Setting(false, DENY) for ClaimRule.FIRE_SPREAD. An unknown mode, rule or permission name
     * throws from valueOf and ends as "invalid".
     */
    private static String admin(ServerPlayer p, ClaimManager manager, ClaimPolicyActionPayload packet) {
        if (packet.action() == Action.ADMIN_GET) return "ok";
        if (packet.action() == Action.ADMIN_RESET)
            return packet.value().equals("confirm") && manager.resetServerRules(p) ? "rules_reset" : "invalid";
        boolean rule = packet.action() == Action.ADMIN_SET;
        ClaimAddonSetting addon = ClaimAddonRegistry.get(packet.key());
        try {
            ClaimServerRules.Mode mode = ClaimServerRules.Mode.valueOf(packet.subject().toUpperCase(Locale.ROOT));
            Optional<Boolean> value = VALUES.get(packet.value());
            if (addon != null) {
                // "inherit" or an unknown word keeps the addon's current default, so such a
                // request only changes the mode.
                boolean defaultValue = value == null || value.isEmpty()
                        ? manager.serverRules().addonSetting(addon).defaultValue() : value.get();
                // An addon id sent with the other action, a permission through ADMIN_SET or the
                // reverse, is refused.
                return addon.kind() == (rule ? ClaimAddonSetting.Kind.RULE : ClaimAddonSetting.Kind.PERMISSION)
                        && manager.setAddonServerRule(p, addon, new ClaimServerRules.Setting(defaultValue, mode))
                        ? "updated" : "invalid";
            }
            String name = packet.key().toUpperCase(Locale.ROOT);
            if (!rule) return manager.setServerPermission(p, ClaimPermission.valueOf(name), mode) ? "updated" : "invalid";
            // Builtin rules need an explicit true or false; "inherit" is refused here.
            return value != null && value.isPresent() && manager.setServerRule(p, ClaimRule.valueOf(name),
                    new ClaimServerRules.Setting(value.get(), mode)) ? "updated" : "invalid";
        } catch (IllegalArgumentException unknown) {
            return "invalid";
        }
    }

    /**
     * owner means the sender may manage managers. Rules and base rights are open to any manager;
     * people and groups need owner, except that a manager may move people in and out of a group he
     * belongs to himself.
     */
    private static String change(ServerPlayer p, ClaimManager manager, ClaimEntry c, ClaimPolicyActionPayload packet) {
        String subject = packet.subject();
        String key = packet.key();
        String value = packet.value();
        ClaimPolicy policy = c.policy;
        boolean owner = manager.mayManageManagers(p, c);
        ClaimPolicy next;
        switch (packet.action()) {
            case RESET -> {
                if (!value.equals("confirm")) return "invalid";
                // subject and key are parsed as booleans for resetPolicy, so anything but "true"
                // reads false; a refusal is reported as "not_owner".
                return manager.resetPolicy(p, c, Boolean.parseBoolean(subject), Boolean.parseBoolean(key))
                        ? "rules_reset" : "not_owner";
            }
            case RULE, BASE_RIGHT, GROUP_RIGHT, PERSON_RIGHT -> {
                boolean rule = packet.action() == Action.RULE;
                Optional<Boolean> parsed = VALUES.get(value);
                Boolean open = ClaimPolicy.configurable(manager.serverRules(), key, rule);
                // PvP is set as a rule, not a right; this runs before the key is checked, so it
                // wins over "invalid".
                if (!rule && key.equals(ClaimPermission.PVP.key())) return "pvp_area_only";
                // configurable gives null for a key it doesn't know and false for one the server
                // locks.
                if (open == null || parsed == null) return "invalid";
                if (!open) return "rule_locked";
                Boolean v = parsed.orElse(null);
                if (rule) next = policy.rule(key, v);
                else if (packet.action() == Action.BASE_RIGHT) {
                    if (!subject.equals("visitor") && !subject.equals("member")) return "invalid";
                    boolean member = subject.equals("member");
                    if (ClaimAddonRegistry.get(key) == null) {
                        ClaimPermission right = ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT));
                        // inherit: the rights bit goes back to a new claim's, as resetPolicy does
                        String status = ClaimAreaActions.status(manager.setRight(p, c, member ? ClaimRole.MEMBER : ClaimRole.VISITOR,
                                right, v != null ? v : member && (ClaimPermission.defaultMemberRights() & right.bit()) != 0));
                        // An explicit value lives in the rights bits alone, so setRight's status
                        // is the answer; inherit goes on to clear the key from the policy too.
                        // E.g. inheriting a visitor right sets its bit to false, a member right in
                        // defaultMemberRights() back to true.
                        if (v != null) return status;
                    }
                    // Addon rights reach here with any value, builtin ones only on inherit.
                    next = policy.base(member, key, v);
                } else if (!owner) return "not_owner";
                else if (packet.action() == Action.GROUP_RIGHT) {
                    if (policy.group(subject) == null) return "invalid";
                    next = policy.withGroup(policy.group(subject).right(key, v));
                } else {
                    // No name is passed, so a right can be set only on someone already listed or a
                    // member of the area; anyone else is "member_missing".
                    ClaimPolicy.Person person = person(c, subject, null);
                    if (person == null) return "member_missing";
                    next = policy.withPerson(person.right(key, v));
                }
            }
            case CREATE_GROUP, RENAME_GROUP -> {
                String name = value.strip();
                boolean create = packet.action() == Action.CREATE_GROUP;
                if (!owner) return "not_owner";
                // A name is 1 to 24 characters after stripping and may not match another group's
                // name ignoring case; the group being renamed is left out of that comparison, so
                // it may keep its name or change only its case.
                if (name.isEmpty() || name.length() > 24 || !create && policy.group(subject) == null
                        || policy.groups().stream().anyMatch(g -> !g.id().equals(subject)
                        && g.name().equalsIgnoreCase(name))) return "invalid";
                // A new group gets a random UUID as id and no rights; a renamed one keeps its id
                // and rights.
                next = policy.withGroup(create ? new ClaimPolicy.Group(UUID.randomUUID().toString(), name, Map.of())
                        : new ClaimPolicy.Group(subject, name, policy.group(subject).rights()));
            }
            case DELETE_GROUP -> {
                if (!owner) return "not_owner";
                if (policy.group(subject) == null) return "invalid";
                next = policy.withoutGroup(subject);
            }
            case ADD_PERSON -> {
                if (!owner) return "not_owner";
                NameAndId player = player(p, manager, c, value);
                if (player == null) return "target_offline";
                // The area's owner can't be listed as a person; group membership checks the same
                // below.
                if (player.id().toString().equals(c.owner)) return "invalid";
                next = policy.withPerson(person(c, player.id().toString(), player.name()));
            }
            case REMOVE_PERSON -> {
                if (!owner) return "not_owner";
                if (policy.person(subject) == null) return "member_missing";
                next = policy.withoutPerson(subject);
            }
            // ADD_GROUP_PLAYER names the group in subject and the player by name in value;
            // GROUP_MEMBER names the player by id in subject, the group in key, and "true" or
            // "false" in value to join or leave.
            case GROUP_MEMBER, ADD_GROUP_PLAYER -> {
                boolean add = packet.action() == Action.ADD_GROUP_PLAYER;
                String groupId = add ? subject : key;
                NameAndId player = add ? player(p, manager, c, value) : null;
                if (add && player == null) return "target_offline";
                String id = add ? player.id().toString() : subject;
                ClaimPolicy.Person person = person(c, id, add ? player.name() : null);
                if (person == null) return "member_missing";
                ClaimPolicy.Person own = policy.person(p.getStringUUID());
                if (policy.group(groupId) == null || id.equals(c.owner)
                        || !add && !value.equals("true") && !value.equals("false")) return "invalid";
                // Without owner, the sender must be in that group himself, and the target may not
                // be an area member with the MANAGER role.
                if (!owner && (own == null || !own.groups().contains(groupId) || c.members.stream()
                        .anyMatch(m -> m.id().equals(id) && m.role() == ClaimRole.MANAGER))) return "not_owner";
                next = policy.withPerson(person.group(groupId, add || value.equals("true")))
                        .withoutEmptyMembers(c.members);
            }
            default -> {
                return "invalid";
            }
        }
        // Reached only by branches that didn't return early; those leave the policy as it was,
        // though a base right with an explicit value was already written by setRight.
        manager.policy(c, next);
        // "pvp_pending" is reported instead of "updated" when the PvP rule changed and pvpSeconds
        // for the area is above zero.
        return key.equals(ClaimRule.PVP.key()) && manager.safety().pvpSeconds(c) > 0 ? "pvp_pending" : "updated";
    }

    /** The area's entry for the player: his own, a new one for a member or for a named player, else null. */
    private static ClaimPolicy.Person person(ClaimEntry c, String id, String name) {
        ClaimPolicy.Person person = c.policy.person(id);
        if (person != null) return person;
        for (ClaimEntry.Member member : c.members)
            if (member.id().equals(id)) return new ClaimPolicy.Person(id, member.name(), List.of(), Map.of());
        // Only ADD_PERSON and ADD_GROUP_PLAYER pass a resolved name, so only they can list someone
        // who is neither listed nor a member.
        return name == null ? null : new ClaimPolicy.Person(id, name, List.of(), Map.of());
    }

    /** The player of that name: online, among the area's people, or known to the server. */
    private static NameAndId player(ServerPlayer p, ClaimManager manager, ClaimEntry c, String name) {
        ServerPlayer online = p.level().getServer().getPlayerList().getPlayerByName(name.strip());
        if (online != null) return new NameAndId(online.getUUID(), online.getGameProfile().name());
        List<String> known = manager.sharing().matchingPlayers(p, c, name.strip());
        try {
            // Only a single match is taken, read as a UUID string; zero or several matches fall
            // through to the server's name cache.
            if (known.size() == 1) return new NameAndId(UUID.fromString(known.getFirst()),
                    manager.playerName(known.getFirst(), name.strip()));
        } catch (IllegalArgumentException notPlayer) {
            // A match that isn't a UUID ends the search with null instead of trying the cache.
            return null;
        }
        UserNameToIdResolver cache = p.level().getServer().services().nameToIdCache();
        // No cache, or a name it doesn't know, gives null, which callers report as
        // "target_offline".
        return cache == null ? null : cache.get(name.strip()).orElse(null);
    }
}
