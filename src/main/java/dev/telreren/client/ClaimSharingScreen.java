/*
 * Runs the sharing screen for one area. The left side lists players through ClaimPlayerList, and
 * clicking a row calls select, which copies that player's role and groups into role and chosen.
 * The buttons on the right edit role and chosen. primary and remove send one request through act,
 * which calls begin to set waiting and a fresh requestId. apply and created match the answer by
 * that id, and tick ends the wait after a timeout. renderScaled works out every button's active
 * state and label again on each frame from target, owner() and waiting.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSharing;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimSharingPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// Who may use an area: online players or the area's people on the left; on the right, the chosen player's
// role and groups, to invite, change, remove, or withdraw an invitation, their personal rights, and new groups.
public final class ClaimSharingScreen extends ScaledClaimScreen {
    private final Screen parent;
    private final ClaimAreaSnapshotPayload.Area area;
    private final ClaimPlayerList players;
    /**
     * Group ids ticked for the target. Filled from the target's groups or offered groups on
     * select, edited by toggleGroup and suggestGroup, and sent as a copy by primary.
     */
    private final List<String> chosen = new ArrayList<>();
    private List<ClaimSharingPayload.Group> groups;
    private ClaimSharingPayload.Player target;
    private ClaimRole role = ClaimRole.MEMBER;
    /**
     * A group id ticked again on every select, so choosing another player keeps the suggested
     * group ticked.
     */
    private String suggested;
    /**
     * roster: the left list shows the area's people instead of online players. waiting: a request
     * is out, so act and createGroup send nothing until its answer or the timeout.
     */
    private boolean roster, waiting;
    /**
     * groupIndex may go below zero or past the end through the arrow buttons, and group() wraps
     * it. requestId is the id of the outstanding request, and ticks counts from begin for the
     * timeout.
     */
    private int groupIndex, requestId, ticks;
    private Component status = Component.empty();
    private EditBox filter, groupName;
    private Button member, manager, groupButton, groupPrevious, groupNext, primary, remove, rights, create, previous, next;

    public ClaimSharingScreen(Screen parent, ClaimAreaSnapshotPayload.Area area, ClaimSharingPayload.Player player,
                              ClaimSharingPayload.Snapshot data) {
        super(ClaimPlayerList.tr("title"), 800, 560);
        this.parent = parent;
        this.area = area;
        // Clicking a row in the list calls select with that player.
        players = new ClaimPlayerList(area, ClaimSharing.PAGE, this::select);
        // Without a snapshot there are no groups until a directory page arrives through apply.
        groups = data == null ? List.of() : data.groups();
        if (player != null) select(player);
    }

    // Ticks a group for the player to be chosen (the policy editor adds people to a group this way).
    void suggestGroup(String groupId) {
        suggested = groupId;
        // With no target yet, select ticks the suggestion later because it re-adds suggested.
        if (target != null && !chosen.contains(groupId)) chosen.add(groupId);
    }

    private void select(ClaimSharingPayload.Player player) {
        target = player;
        players.selected = player.id();
        // A pending invite shows its offered role. Otherwise a manager stays manager and every
        // other role is preset to MEMBER, so a visitor's primary button would invite them as a
        // member.
        role = player.pending() ? player.offeredRole() : player.role() == ClaimRole.MANAGER ? ClaimRole.MANAGER : ClaimRole.MEMBER;
        chosen.clear();
        // Cleared first so the previous player's groups don't carry over.
        chosen.addAll(player.pending() ? player.offeredGroups() : player.groups());
        if (suggested != null && !chosen.contains(suggested)) chosen.add(suggested);
    }

    @Override
    protected void init() {
        // init runs again on every resize. Passing the old filter and groupName boxes into field
        // keeps what was typed.
        back();
        // With an 800-wide canvas: left = 441 and x = 491, so width = 271, half = 202 for each
        // list tab and pair = 129 for each role button.
        int left = left(), x = 50 + left, width = canvasWidth() - x - 38, half = (left - 36) / 2, pair = (width - 12) / 2;
        addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.tr("online"), b -> showRoster(false), 38, 112, half, 24, () -> !roster));
        addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.tr("roster"), b -> showRoster(true), 50 + half, 112, half, 24, () -> roster));
        // The filter starts from the settings screen's filter when opened from there. After a
        // re-init, the typed text wins because field keeps the old value.
        filter = field(filter, parent instanceof ClaimSettingsScreen settings ? settings.playerFilter() : "",
                ClaimPlayerList.tr("filter"), 38, 144, left - 24, 32);
        filter.setHint(ClaimPlayerList.tr("filter"));
        filter.setResponder(players::filter);
        // The tab and filter go into the list before its init builds the rows.
        players.roster(roster);
        players.filter(filter.getValue());
        players.init(b -> addRenderableWidget(b), 38, 180, left - 24, 30);
        previous = addRenderableWidget(ClaimUi.button(Component.literal("‹"), b -> players.move(-1), 38, canvasHeight() - 84, 30, 24));
        next = addRenderableWidget(ClaimUi.button(Component.literal("›"), b -> players.move(1), left - 16, canvasHeight() - 84, 30, 24));
        member = addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.role(ClaimRole.MEMBER), b -> role = ClaimRole.MEMBER,
                x, 146, pair, 24, () -> role == ClaimRole.MEMBER));
        manager = addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.role(ClaimRole.MANAGER), b -> role = ClaimRole.MANAGER,
                x + pair + 12, 146, pair, 24, () -> role == ClaimRole.MANAGER));
        // May go negative; group() wraps it with floorMod.
        groupPrevious = addRenderableWidget(ClaimUi.button(Component.literal("‹"), b -> groupIndex--, x, 178, 24, 24));
        groupButton = addRenderableWidget(ClaimUi.mapButton(Component.empty(), b -> toggleGroup(), x + 28, 178, width - 56, 24,
                () -> group() != null && chosen.contains(group().id())));
        groupNext = addRenderableWidget(ClaimUi.button(Component.literal("›"), b -> groupIndex++, x + width - 24, 178, 24, 24));
        primary = addRenderableWidget(ClaimUi.button(Component.empty(), b -> primary(), x, 232, width, 24));
        remove = addRenderableWidget(ClaimUi.button(Component.empty(), b -> remove(), x, 260, width, 24));
        // Only clickable when rights.active, which requires a target.
        rights = addRenderableWidget(ClaimUi.button(ClaimPlayerList.tr("personal_rights"),
                b -> minecraft.gui.setScreen(new ClaimPolicyScreen(this, area, target)), x, 288, width, 24));
        groupName = field(groupName, "", ClaimPlayerList.tr("group_name"), x, 336, width, 24);
        groupName.setHint(ClaimPlayerList.tr("group_name"));
        create = addRenderableWidget(ClaimUi.button(ClaimPlayerList.tr("create_group"), b -> createGroup(), x, 368, width, 24));
    }

    private void showRoster(boolean value) {
        // Reloads only on a real change, so clicking the tab already shown does nothing.
        if (roster != value) players.roster(roster = value);
    }

    private ClaimSharingPayload.Group group() {
        if (groups.isEmpty()) return null;
        // Wraps both ways and stores the result. With 3 groups, -1 becomes 2 and 3 becomes 0.
        groupIndex = Math.floorMod(groupIndex, groups.size());
        return groups.get(groupIndex);
    }

    private void toggleGroup() {
        var group = group();
        // remove returns false when the id is absent, so one call unticks a ticked group or ticks
        // an unticked one.
        if (group != null && !chosen.remove(group.id())) chosen.add(group.id());
    }

    private boolean owner() {
        // Ownership as reported with the list's last page. It is false before any page has
        // arrived.
        return players.data != null && players.data.owner();
    }

    private boolean joined() {
        // Only an accepted member or manager counts. Visitors and pending invites get INVITE from
        // primary instead of UPDATE.
        return !target.pending() && (target.role() == ClaimRole.MEMBER || target.role() == ClaimRole.MANAGER);
    }

    private void primary() {
        // The copy freezes the ticked groups at the moment of sending.
        act(joined() ? ClaimSharingPayload.Action.UPDATE : ClaimSharingPayload.Action.INVITE, role, List.copyOf(chosen));
    }

    private void remove() {
        // A pending invite is withdrawn, and anyone else loses access. Both send VISITOR with no
        // groups.
        act(target.pending() ? ClaimSharingPayload.Action.CANCEL : ClaimSharingPayload.Action.REMOVE,
                ClaimRole.VISITOR, List.of());
    }

    // Changes to a player carry the role and groups they had when shown, so a change made meanwhile is not overwritten.
    private void act(ClaimSharingPayload.Action action, ClaimRole newRole, List<String> newGroups) {
        // One request at a time. begin() is only reached after this check, so "saving" only shows
        // when something is actually sent.
        if (target == null || waiting) return;
        ClaimPlayerList.send(players.packet(begin(), action, List.of(target.id()), newRole, newGroups,
                target.role(), target.groups(), null));
    }

    // A new request: "saving" until its answer or the timeout.
    private int begin() {
        // Set before the id is returned so tick starts counting the timeout from zero. The answer
        // has to carry the returned id.
        waiting = true;
        ticks = 0;
        status = Component.translatable("better_claim.map.saving");
        return requestId = ClaimClientState.nextRequestId();
    }

    private void createGroup() {
        String name = groupName.getValue().trim();
        // A blank name, an open request or no loaded level sends nothing.
        if (name.isEmpty() || waiting || minecraft.level == null) return;
        // The answer comes back through created and is matched by the id from begin().
        ClaimNetwork.sendToServer(new ClaimPolicyActionPayload(begin(), ClaimPolicyActionPayload.Action.CREATE_GROUP,
                area.dimension(), area.claim().x(), area.claim().z(), area.id(), "", "", name));
    }

    // A directory page, or the answer to a change (then the page is loaded again).
    void apply(ClaimSharingPayload.Snapshot snapshot) {
        // The answer to our own change ends the wait, shows its status and reloads the list page.
        if (waiting && snapshot.requestId() == requestId) {
            waiting = false;
            status = message(snapshot.status());
            players.refresh();
        } else if (players.apply(snapshot)) groups = snapshot.groups();
        else return;
        // The chosen player as the server now has them: in the answer to a change, or on the page.
        if (target != null) snapshot.players().stream().filter(p -> p.id().equals(target.id()) && !p.equals(target))
                .findFirst().ifPresent(this::select);
    }

    // The answer to a group creation: the new group is ticked for the chosen player.
    void created(ClaimPolicySnapshotPayload reply) {
        // Only the answer to the open request is taken.
        if (!waiting || reply.requestId() != requestId) return;
        waiting = false;
        status = message(reply.status());
        // Any status other than "updated", or a reply without groups, leaves the groups and the
        // typed name unchanged.
        if (!reply.status().equals("updated") || reply.policy().groups().isEmpty()) return;
        // The policy's groups replace the list, keeping only each group's id and name.
        groups = reply.policy().groups().stream().map(g -> new ClaimSharingPayload.Group(g.id(), g.name())).toList();
        // The last group of the reply is taken as the new one. The arrows point at it and it is
        // ticked for the chosen player.
        groupIndex = groups.size() - 1;
        if (target != null) chosen.add(groups.getLast().id());
        groupName.setValue("");
    }

    @Override
    public void tick() {
        players.tick();
        // After 200 ticks (10 seconds at 20 ticks per second) the wait ends with a timeout
        // message. An answer that comes later no longer matches the waiting branch of apply.
        if (waiting && ++ticks >= 200) {
            waiting = false;
            status = Component.translatable("better_claim.message.timeout");
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Here width is the whole right section. On an 800-wide canvas: right = 479, x = 491 and
        // width = 295.
        int left = left(), right = 38 + left, x = right + 12, width = canvasWidth() - right - 26, bottom = canvasHeight() - 60;
        var claim = area.claim();
        // The subtitle is the area's name. A blank name falls back to the server-chunk label for
        // server claims, or otherwise to the owner's name.
        frame(g, Component.literal(claim.name().isBlank() ? claim.isServerClaim()
                ? Component.translatable("better_claim.map.server_chunk").getString() : claim.ownerName() : claim.name()));
        section(g, 26, 74, left, canvasHeight() - 126, ClaimPlayerList.tr("directory"));
        section(g, right, 74, width, canvasHeight() - 126, ClaimPlayerList.tr("access"));
        drawField(g, filter);
        if (!players.notice.getString().isEmpty()) g.text(font, players.notice, 38, 186, ClaimUi.MUTED, true);
        previous.active = players.page > 0;
        next.active = players.page < players.last();
        // Pages are 0-based inside the list and shown 1-based, for example "1 / 3".
        g.centeredText(font, Component.translatable("better_claim.areas.page", players.page + 1, players.last() + 1),
                26 + left / 2, canvasHeight() - 76, ClaimUi.MUTED);
        // The owner can never be edited. A non-owner may only edit players who are neither manager
        // nor invited as manager.
        boolean edit = target != null && !waiting && target.role() != ClaimRole.OWNER
                && (owner() || target.role() != ClaimRole.MANAGER && !(target.pending() && target.offeredRole() == ClaimRole.MANAGER));
        // A pending invite can only be withdrawn: its role, groups and primary button stay off.
        member.active = edit && !target.pending();
        // Only the owner may choose the manager role.
        manager.active = member.active && owner();
        groupButton.active = groupPrevious.active = groupNext.active = member.active && !groups.isEmpty();
        primary.active = member.active;
        // Remove needs something to take away: an invite, a membership, or a visitor's personal
        // rights.
        remove.active = edit && (target.pending() || target.role() != ClaimRole.VISITOR || target.personal());
        // Personal rights are for the owner to set, and only for accepted players or visitors who
        // already have personal rights.
        rights.active = target != null && owner() && !target.pending() && target.role() != ClaimRole.OWNER
                && (target.role() != ClaimRole.VISITOR || target.personal());
        groupName.active = owner();
        create.active = owner() && !waiting && !groupName.getValue().isBlank();
        if (target == null) {
            wrap(g, ClaimPlayerList.tr("pick_player"), x, 114, width - 24, ClaimUi.MUTED, 140);
        } else {
            g.text(font, Component.literal(font.plainSubstrByWidth(target.name(), width - 24)), x, 114, ClaimUi.TEXT, true);
            g.text(font, target.pending() ? ClaimPlayerList.tr("pending").copy().append(" · ").append(ClaimPlayerList.role(target.offeredRole()))
                    : target.personal() && target.role() == ClaimRole.VISITOR ? ClaimPlayerList.tr("personal")
                    : ClaimPlayerList.role(target.role()), x, 127, ClaimUi.MUTED, true);
        }
        // Same tests as primary() and remove(), so the label matches the action sent.
        primary.setMessage(ClaimPlayerList.tr(target != null && joined() ? "save" : "invite"));
        remove.setMessage(ClaimPlayerList.tr(target != null && target.pending() ? "cancel" : "remove"));
        // group() also wraps groupIndex before it is shown as "n / size".
        var group = group();
        groupButton.setMessage(group == null ? ClaimPlayerList.tr("no_groups")
                : Component.literal(group.name() + " · " + (groupIndex + 1) + " / " + groups.size()));
        // ClaimPlayerList.groups builds the line from the chosen group names, and it is cut to the
        // section width.
        g.text(font, Component.literal(font.plainSubstrByWidth(ClaimPlayerList.tr("chosen_groups",
                ClaimPlayerList.groups(groups, chosen)).getString(), width - 24)), x, 210, ClaimUi.MUTED, true);
        drawField(g, groupName);
        ClaimUi.rule(g, x, 322, width - 24);
        // The status goes below the create button, clipped at bottom.
        wrap(g, status, x, 402, width - 24, ClaimUi.GOLD, bottom);
        footer(g, ClaimPlayerList.tr("hint"), ClaimUi.MUTED);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
