/*
 * Manages who holds roles and groups in a claim area, and the pending invitations kept in memory,
 * keyed by a random id in insertion order. Grants and changes go through the manager's
 * updateSharing. An invitation names its area by dimension, owner and area id, and area() resolves
 * that to the current representative claim each time it is needed. stale() checks an offer against
 * the area and the inviter's present rights when it is made, when it is accepted and, through
 * reconcileInvitations, after area changes. close forgets an offer and reports its end to the
 * target, while deliver shows it by network payload or, failing that, by chat.
 */
package dev.telreren.claim;

import dev.telreren.network.ClaimInvitationPayload;
import dev.telreren.network.ClaimInvitationUpdate;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimSharingPayload;
import dev.telreren.server.ClaimMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who has access to an area and the offers of access not yet answered. An invitation offers a role and groups of
 * one area to one player, at most one per area and player (a new one replaces it); it lasts {@link #SECONDS} while
 * the server runs and is withdrawn as soon as the area or the inviter's rights no longer allow it.
 */
public final class ClaimSharing {
    /**
     * Offers expire at getTickCount() + SECONDS * 20, which is 6000 ticks.
     */
    static final int SECONDS = 300;
    /** Players on one roster page: the rows of the area settings screen. */
    public static final int PAGE = 3;

    /**
     * areaName, targetName and inviterName are captured when the offer is made. expires is a
     * server tick count.
     */
    private record Invitation(UUID id, String dimension, String owner, String area, String areaName, UUID target,
                              String targetName, UUID inviter, String inviterName, ClaimRole role, List<String> groups,
                              int expires) {
        /**
         * Matches on dimension, owner and area id only, so any claim of the same area matches,
         * including a copy.
         */
        boolean of(ClaimEntry c) {
            return dimension.equals(c.dimension) && owner.equals(c.owner) && area.equals(c.area);
        }
    }

    private final ClaimManager manager;
    private final MinecraftServer server;
    /**
     * Live offers by id, held only in this object. Insertion order decides which offer pending()
     * meets first.
     */
    private final Map<UUID, Invitation> invitations = new LinkedHashMap<>();

    ClaimSharing(ClaimManager manager, MinecraftServer server) {
        this.manager = manager;
        this.server = server;
    }

    /** Offers the role and groups (ids) to target, replacing his pending offer for this area. */
    public String invite(ServerPlayer actor, ClaimEntry claim, ServerPlayer target, ClaimRole role, List<String> groups) {
        expire();
        // Each refusal returns a status string, and the caller passes that string back to the
        // client as the reply.
        if (claim == null) return "unclaimed";
        if (!manager.mayManage(actor, claim)) return "not_owner";
        if (role != ClaimRole.MEMBER && role != ClaimRole.MANAGER || groups.size() > 16
                || new HashSet<>(groups).size() != groups.size()) return "invalid";
        String id = target.getStringUUID();
        LinkedHashSet<String> offered = new LinkedHashSet<>(groups);
        // An actor who may manage but not manage managers cannot take groups away. The target's
        // current groups are added to the offer, and the combined set must still fit in 16.
        // Example: offering [a] to someone who holds [b, c] becomes [a, b, c].
        if (!manager.mayManageManagers(actor, claim)) offered.addAll(groupsOf(claim.policy, id));
        if (offered.size() > 16) return "invalid";
        Invitation invitation = new Invitation(UUID.randomUUID(), claim.dimension, claim.owner, claim.area,
                label(claim), target.getUUID(), target.getGameProfile().name(), actor.getUUID(), actor.getGameProfile().name(),
                role, List.copyOf(offered), server.getTickCount() + SECONDS * 20);
        // The new offer passes the same checks used at acceptance before anything is replaced, so
        // a refused offer leaves the earlier one open.
        String stale = stale(invitation, claim);
        if (stale != null) return stale;
        // Keeps at most one offer per area and target: the older one is closed with status
        // replaced before the new one is stored.
        Invitation previous = pending(claim, id);
        if (previous != null) close(previous, "replaced");
        invitations.put(invitation.id(), invitation);
        deliver(invitation, claim);
        return "invite_sent";
    }

    /** Delivers again the offers still waiting for this player. */
    public void login(ServerPlayer player) {
        // Only offers whose area still resolves are sent again. The others stay until they expire
        // or are withdrawn.
        expire();
        for (Invitation invitation : List.copyOf(invitations.values())) {
            ClaimEntry c = invitation.target().equals(player.getUUID()) ? area(invitation) : null;
            if (c != null) deliver(invitation, c);
        }
    }

    public ClaimSharingPayload.Snapshot process(ServerPlayer player, ClaimSharingPayload request) {
        expire();
        int requestId = request.requestId();
        // Accept and decline use only the invitation id, not the area coordinates.
        if (request.action() == ClaimSharingPayload.Action.ACCEPT
                || request.action() == ClaimSharingPayload.Action.DECLINE) {
            return reply(requestId, answer(player, request.invitationId(),
                    request.action() == ClaimSharingPayload.Action.ACCEPT));
        }
        ClaimEntry c = manager.at(request.dimension(), request.x(), request.z());
        // The client names the area by a chunk and an area id. If that chunk now holds no claim,
        // or a claim of another area, nothing is applied.
        if (c == null || !c.area.equals(request.area())) return reply(requestId, "area_changed");
        if (!manager.mayManage(player, c)) return reply(requestId, "not_owner");
        String status = "ok";
        List<UUID> ids = request.ids();
        // ONLINE and ROSTER loop over no ids and only report. The other actions apply to each
        // requested id in turn.
        for (UUID id : request.action() == ClaimSharingPayload.Action.ONLINE
                || request.action() == ClaimSharingPayload.Action.ROSTER ? List.<UUID>of() : ids) {
            status = switch (request.action()) {
                case INVITE -> {
                    ServerPlayer target = server.getPlayerList().getPlayer(id);
                    yield target == null ? "target_offline" : invite(player, c, target, request.role(), request.groups());
                }
                case UPDATE -> update(player, c, id, request);
                case REMOVE -> removeAccess(player, c, id);
                default -> cancel(player, c, id);
            };
            // Stops at the first id whose result is neither invite_sent nor updated, and keeps
            // that status. Changes for earlier ids stay applied. The claim is fetched again so the
            // next id works on the claim now stored at that chunk.
            if (!Set.of("invite_sent", "updated").contains(status)) break;
            c = manager.at(request.dimension(), request.x(), request.z());
        }
        ClaimEntry area = c;
        // If the chunk became unclaimed, only the status is returned.
        if (area == null) return reply(requestId, status);
        // ROSTER describes the whole roster, while the other actions describe just the requested
        // ids.
        List<ClaimSharingPayload.Player> players = (request.action() == ClaimSharingPayload.Action.ROSTER
                ? roster(area) : ids).stream().map(id -> describe(area, id)).toList();
        int page = 0;
        int total = players.size();
        if (request.action() == ClaimSharingPayload.Action.ROSTER) {
            // Keeps names containing the query with case ignored, or ids containing it; id strings
            // are lower case. An empty query keeps everyone.
            String query = request.query().strip().toLowerCase(Locale.ROOT);
            players = players.stream().filter(p -> p.name().toLowerCase(Locale.ROOT).contains(query)
                    || p.id().toString().contains(query))
                    .sorted(Comparator.comparing(ClaimSharingPayload.Player::name, String.CASE_INSENSITIVE_ORDER)).toList();
            total = players.size();
            // The page is clamped to the last one that exists. Example: 7 players at 3 per page
            // give pages 0 to 2, and a request for page 5 shows page 2 with only the 7th player.
            // With no players, the page is 0 and the list is empty.
            page = Math.clamp(request.page(), 0, Math.max(0, (total - 1) / PAGE));
            players = players.subList(page * PAGE, Math.min(total, page * PAGE + PAGE));
        }
        return new ClaimSharingPayload.Snapshot(requestId, status, manager.mayManageManagers(player, area), players,
                area.policy.groups().stream().map(g -> new ClaimSharingPayload.Group(g.id(), g.name())).toList(),
                page, total);
    }

    /** Ids of the area's members, people and invitees whose id or name is nameOrId (names ignore case). */
    public List<String> matchingPlayers(ServerPlayer actor, ClaimEntry claim, String nameOrId) {
        List<String> matches = new ArrayList<>();
        for (UUID id : roster(claim)) {
            String name = describe(claim, id).name();
            // Roster ids and names are compared with case ignored.
            if (id.toString().equalsIgnoreCase(nameOrId) || name.equalsIgnoreCase(nameOrId)) matches.add(id.toString());
        }
        // Person ids that are not UUIDs are skipped by the roster and are reached only here. They
        // match the id exactly or the name with case ignored, and no id is added twice.
        for (ClaimPolicy.Person person : claim.policy.people()) {
            if (!matches.contains(person.id()) && (person.id().equals(nameOrId) || person.name().equalsIgnoreCase(nameOrId)))
                matches.add(person.id());
        }
        return matches;
    }

    /** Takes away the target's role, groups, personal rights and pending offer. */
    public String removeAccess(ServerPlayer actor, ClaimEntry claim, UUID target) {
        String id = target.toString();
        if (!manager.mayManage(actor, claim)) return "not_owner";
        // The area's owner cannot be removed.
        if (id.equals(claim.owner)) return "invalid";
        Invitation invitation = pending(claim, id);
        boolean owner = manager.mayManageManagers(actor, claim);
        // Without the right to manage managers, the actor cannot remove a manager or someone with
        // a pending manager offer.
        if (!owner && (role(claim, id) == ClaimRole.MANAGER
                || invitation != null && invitation.role() == ClaimRole.MANAGER)) return "not_owner";
        if (invitation != null) close(invitation, "withdrawn");
        // A member role or a person entry is reset to visitor and the person entry is dropped.
        // When there is neither, the call succeeds only if an offer was just withdrawn; otherwise
        // it returns member_missing.
        if (role(claim, id) != ClaimRole.VISITOR || claim.policy.person(id) != null) {
            manager.updateSharing(claim, id, savedName(claim, id), ClaimRole.VISITOR, claim.policy.withoutPerson(id));
        } else if (invitation == null) return "member_missing";
        return "updated";
    }

    /** Drops the target's pending offer before a direct grant; false when the actor may not withdraw it. */
    public boolean clearInvitationForGrant(ServerPlayer actor, ClaimEntry claim, UUID target) {
        Invitation invitation = pending(claim, target.toString());
        if (invitation == null) return true;
        // Only withdrawing a manager offer needs the right to manage managers.
        if (invitation.role() == ClaimRole.MANAGER && !manager.mayManageManagers(actor, claim)) return false;
        close(invitation, "withdrawn");
        return true;
    }

    /** Withdraws the area's offers the area no longer allows; called after every change of an area. */
    public void reconcileInvitations(ClaimEntry claim) {
        // Iterates over a copy because close removes entries from the map.
        for (Invitation invitation : List.copyOf(invitations.values())) {
            if (invitation.of(claim) && stale(invitation, claim) != null) close(invitation, "withdrawn");
        }
    }

    /** Withdraws every offer of an area that was split or detached. */
    public void closeAreaInvitations(ClaimEntry originalArea) {
        for (Invitation invitation : List.copyOf(invitations.values())) {
            if (invitation.of(originalArea)) close(invitation, "withdrawn");
        }
    }

    /** Withdraws every offer of the owner's areas (his claims are gone). */
    public void closeOwnerInvitations(String owner) {
        for (Invitation invitation : List.copyOf(invitations.values())) {
            // Matches by owner only, across every dimension and area.
            if (invitation.owner().equals(owner)) close(invitation, "withdrawn");
        }
    }

    private String answer(ServerPlayer player, UUID invitationId, boolean accept) {
        Invitation invitation = invitationId == null ? null : invitations.get(invitationId);
        // Only the invited player may answer. An unknown id or someone else's offer gives
        // invite_missing.
        if (invitation == null || !invitation.target().equals(player.getUUID())) return "invite_missing";
        ClaimEntry c = area(invitation);
        // Acceptance checks the offer again against the area as it is now, while declining needs
        // no check. The offer is closed in every case, as withdrawn when acceptance failed.
        String stale = accept ? stale(invitation, c) : null;
        close(invitation, stale != null ? "withdrawn" : accept ? "accepted" : "declined");
        if (stale != null) return stale;
        if (accept) {
            String id = player.getStringUUID();
            String name = player.getGameProfile().name();
            // The offered groups replace the person's groups. An existing person keeps its name
            // and personal rights.
            manager.updateSharing(c, id, name, invitation.role(), withGroups(c.policy, id, name, invitation.groups())
                    .withoutEmptyMembers(List.of(new ClaimEntry.Member(id, name, invitation.role()))));
        }
        // Reached after a real accept or decline, not after a stale one. The inviter hears about
        // it only if online.
        ServerPlayer inviter = server.getPlayerList().getPlayer(invitation.inviter());
        if (inviter != null) ClaimMessages.send(inviter, ClaimMessages.text(inviter, "better_claim.invitation."
                + (accept ? "accepted" : "declined"), player.getGameProfile().name(), invitation.areaName()));
        return accept ? "invite_accepted" : "invite_declined";
    }

    /** Changes a member's or person's role and groups, if they still hold the ones the client showed. */
    private String update(ServerPlayer actor, ClaimEntry c, UUID target, ClaimSharingPayload request) {
        String id = target.toString();
        ClaimRole current = role(c, id);
        // oldRole and oldGroups are what the client displayed. If either differs now, the area
        // changed in between and nothing is applied.
        if (current != request.oldRole() || !groupsOf(c.policy, id).equals(request.oldGroups())) return "area_changed";
        // The owner role can be neither given nor taken, and a visitor can only stay a visitor
        // here.
        if (request.role() == ClaimRole.OWNER || current == ClaimRole.OWNER
                || request.role() != ClaimRole.VISITOR && current == ClaimRole.VISITOR) return "invalid";
        boolean owner = manager.mayManageManagers(actor, c);
        Set<String> allowed = new HashSet<>(groupsOf(c.policy, id));
        allowed.addAll(groupsOf(c.policy, actor.getStringUUID()));
        // Without the right to manage managers, the actor may neither touch nor create a manager,
        // and may assign only groups that the target or the actor already holds. Example: target
        // holds [a] and actor holds [b], so [a, b] passes but [c] gives not_owner.
        if (!owner && (request.role() == ClaimRole.MANAGER || current == ClaimRole.MANAGER
                || !allowed.containsAll(request.groups()))) return "not_owner";
        // Every group id must exist in the area's policy, with at most 16 of them.
        if (request.groups().size() > 16 || request.groups().stream().anyMatch(g -> c.policy.group(g) == null))
            return "invalid";
        String name = savedName(c, id);
        manager.updateSharing(c, id, name, request.role(), withGroups(c.policy, id, name, request.groups())
                .withoutEmptyMembers(List.of(new ClaimEntry.Member(id, name, request.role()))));
        return "updated";
    }

    private String cancel(ServerPlayer actor, ClaimEntry c, UUID target) {
        Invitation invitation = pending(c, target.toString());
        if (invitation == null) return "invite_missing";
        // Separates no offer (invite_missing) from an offer the actor may not withdraw
        // (not_owner).
        return clearInvitationForGrant(actor, c, target) ? "updated" : "not_owner";
    }

    /** Why the offer may no longer be accepted, or null while it may. */
    private String stale(Invitation invitation, ClaimEntry c) {
        // The checks run in order: area gone, target now the owner, the inviter's rights, then
        // unknown groups.
        if (c == null) return "area_changed";
        String target = invitation.target().toString();
        if (target.equals(c.owner)) return "invalid";
        String inviterId = invitation.inviter().toString();
        ServerPlayer inviter = server.getPlayerList().getPlayer(invitation.inviter());
        // With the inviter online, his live rights come from the manager. Offline, only stored
        // facts count: he is owner if he owns the area, and manages if he holds the manager role.
        boolean owner = inviter != null ? manager.mayManageManagers(inviter, c) : inviterId.equals(c.owner);
        boolean manages = owner || (inviter != null ? manager.mayManage(inviter, c)
                : role(c, inviterId) == ClaimRole.MANAGER);
        Set<String> allowed = new HashSet<>(groupsOf(c.policy, target));
        allowed.addAll(groupsOf(c.policy, inviterId));
        // A non-owner inviter's offer is refused once it offers manager, once the target has
        // become a manager, or once it holds a group that neither target nor inviter now has.
        if (!manages || !owner && (invitation.role() == ClaimRole.MANAGER || role(c, target) == ClaimRole.MANAGER
                || !allowed.containsAll(invitation.groups()))) return "not_owner";
        // A group deleted from the policy since the offer makes it invalid.
        return invitation.groups().stream().allMatch(g -> c.policy.group(g) != null) ? null : "invalid";
    }

    private void expire() {
        for (Invitation invitation : List.copyOf(invitations.values())) {
            // Subtracting before comparing keeps the test right even if the tick count wraps past
            // Integer.MAX_VALUE. An offer expires at its expiry tick.
            if (invitation.expires() - server.getTickCount() <= 0) close(invitation, "expired");
        }
    }

    /** Forgets the offer and tells its target why: by the invitation channel, or in chat when it was closed for him. */
    private void close(Invitation invitation, String status) {
        // The offer is removed before the target is notified.
        invitations.remove(invitation.id());
        ServerPlayer target = server.getPlayerList().getPlayer(invitation.target());
        // Nothing more happens when the target is offline or the invitation channel took the
        // update. Otherwise only expired and withdrawn fall back to chat, so replaced, accepted
        // and declined produce no chat line.
        if (target == null || ClaimNetwork.sendInvitationUpdate(target, new ClaimInvitationUpdate(invitation.id(), status))
                || !Set.of("expired", "withdrawn").contains(status)) return;
        ClaimMessages.send(target, ClaimMessages.text(target, "better_claim.invitation." + status, invitation.areaName()));
    }

    private void deliver(Invitation invitation, ClaimEntry c) {
        ServerPlayer target = server.getPlayerList().getPlayer(invitation.target());
        if (target == null) return;
        // Whole seconds left, never negative. For example, 1210 ticks left gives 60.
        int seconds = Math.max(0, (invitation.expires() - server.getTickCount()) / 20);
        // Group ids no longer in the policy are left out of the shown names.
        List<String> names = invitation.groups().stream().map(c.policy::group).filter(Objects::nonNull)
                .map(ClaimPolicy.Group::name).toList();
        // Falls back to a chat line when the payload was not sent.
        if (ClaimNetwork.sendInvitation(target, new ClaimInvitationPayload(invitation.id(), c.dimension, c.x, c.z,
                c.area, label(c), invitation.inviterName(), invitation.role(), names, seconds))) return;
        ClaimMessages.send(target, ClaimMessages.text(target, "better_claim.invitation.chat", invitation.inviterName(),
                label(c), ClaimMessages.text(target, "better_claim.role." + invitation.role().name().toLowerCase(Locale.ROOT)),
                String.join(", ", names), ClaimDuration.format(seconds)));
    }

    private ClaimEntry area(Invitation invitation) {
        // Returns null once the area has no claims left.
        return manager.areaRepresentative(invitation.dimension(), invitation.owner(), invitation.area());
    }

    private Invitation pending(ClaimEntry c, String target) {
        // A linear scan. Because invite closes any earlier offer for the same area and target, the
        // first match is the only one.
        for (Invitation invitation : invitations.values())
            if (invitation.of(c) && invitation.target().toString().equals(target)) return invitation;
        return null;
    }

    /** Members, people and invitees of the area. */
    private List<UUID> roster(ClaimEntry c) {
        // A LinkedHashSet keeps members first, then people, then invitees, with each id listed
        // once.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        c.members.forEach(member -> ids.add(member.id()));
        c.policy.people().forEach(person -> ids.add(person.id()));
        invitations.values().stream().filter(invitation -> invitation.of(c))
                .forEach(invitation -> ids.add(invitation.target().toString()));
        List<UUID> roster = new ArrayList<>();
        for (String id : ids) {
            try {
                roster.add(UUID.fromString(id));
            } catch (IllegalArgumentException notPlayer) {
                // people of old saves may carry other ids; the roster lists players only
            }
        }
        return roster;
    }

    private ClaimSharingPayload.Player describe(ClaimEntry c, UUID target) {
        String id = target.toString();
        ClaimRole role = role(c, id);
        List<String> groups = groupsOf(c.policy, id);
        Invitation invitation = pending(c, id);
        // The pending fields hold the offered role and groups when an offer exists, and repeat the
        // current ones when it does not.
        return new ClaimSharingPayload.Player(target, manager.playerName(id, savedName(c, id)), role, groups,
                invitation != null, invitation == null ? role : invitation.role(),
                invitation == null ? groups : invitation.groups(), c.policy.person(id) != null);
    }

    private String savedName(ClaimEntry c, String id) {
        // Name lookup order: member entry, person entry, pending offer, and finally the id itself.
        for (ClaimEntry.Member member : c.members) if (member.id().equals(id)) return member.name();
        ClaimPolicy.Person person = c.policy.person(id);
        if (person != null) return person.name();
        Invitation invitation = pending(c, id);
        return invitation != null ? invitation.targetName() : id;
    }

    private static ClaimRole role(ClaimEntry c, String id) {
        if (c.owner.equals(id)) return ClaimRole.OWNER;
        for (ClaimEntry.Member member : c.members) if (member.id().equals(id)) return member.role();
        // Anyone who is neither owner nor member counts as a visitor, including someone with only
        // a person entry.
        return ClaimRole.VISITOR;
    }

    private static List<String> groupsOf(ClaimPolicy policy, String id) {
        ClaimPolicy.Person person = policy.person(id);
        // A player without a person entry has no groups.
        return person == null ? List.of() : person.groups();
    }

    private static ClaimPolicy withGroups(ClaimPolicy policy, String id, String name, List<String> groups) {
        ClaimPolicy.Person person = policy.person(id);
        // A new person gets the given name and no personal rights.
        return policy.withPerson(person == null ? new ClaimPolicy.Person(id, name, groups, Map.of())
                : new ClaimPolicy.Person(id, person.name(), groups, person.rights()));
    }

    private static String label(ClaimEntry c) {
        // A blank name counts as unnamed, and the area is then labelled with its owner's name.
        return c.name.isBlank() ? c.ownerName : c.name;
    }

    /** An answer without players or groups. */
    private static ClaimSharingPayload.Snapshot reply(int requestId, String status) {
        return new ClaimSharingPayload.Snapshot(requestId, status, false, List.of(), List.of(), 0, 0);
    }
}
