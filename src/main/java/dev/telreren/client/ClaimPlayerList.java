/*
 * Keeps a page of player buttons for one claim area, listing either online players or the area's
 * roster. In online mode the client filters, sorts and pages the tab list itself and sends only
 * the ids on the shown page. In roster mode it sends the query and page, and takes the page and
 * total from the server. Each refresh stamps a request id, and apply accepts only the snapshot
 * with the current id. tick delays requests after filter, roster and move, polls again after each
 * reply and resends an unanswered request, while show redraws the buttons from the last accepted
 * snapshot.
 */
package dev.telreren.client;

import com.mojang.authlib.GameProfile;

import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimSharingPayload;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

final class ClaimPlayerList {
    final ClaimAreaSnapshotPayload.Area area;
    final Button[] rows;
    private final Consumer<ClaimSharingPayload.Player> select;
    /**
     * Id of the request awaiting a reply; 0 means none, so apply rejects every snapshot.
     */
    private int request;
    private int ticks;
    /**
     * Last packet sent and not yet answered; tick resends it unchanged, with the same request id,
     * every 200 ticks.
     */
    private ClaimSharingPayload inFlight;
    private String query = "";
    private boolean roster;
    /**
     * Never assigned here; each row compares its player's id to it to draw the highlight.
     */
    UUID selected;
    int page;
    int total;
    ClaimSharingPayload.Snapshot data;
    Component notice = Component.empty();

    ClaimPlayerList(ClaimAreaSnapshotPayload.Area area, int size, Consumer<ClaimSharingPayload.Player> select) {
        this.area = area;
        this.select = select;
        rows = new Button[size];
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("better_claim.sharing." + key, args);
    }

    static Component role(ClaimRole role) {
        return Component.translatable("better_claim.role." + role.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Joins, in the order of all, the names of groups whose id is in ids. E.g. all = [a:Builders,
     * b:Guards] and ids = [b] give "Guards"; no match gives the no_groups text.
     */
    static String groups(List<ClaimSharingPayload.Group> all, List<String> ids) {
        var names = all.stream().filter(g -> ids.contains(g.id())).map(ClaimSharingPayload.Group::name).toList();
        return names.isEmpty() ? tr("no_groups").getString() : String.join(", ", names);
    }

    void init(Function<Button, Button> add, int x, int y, int width, int step) {
        for (int i = 0; i < rows.length; ++i) {
            int slot = i;
            // Each button captures its slot index, so a click picks whichever player fills that
            // slot now, and does nothing while data is null or shorter.
            rows[i] = add.apply(ClaimUi.mapButton(Component.empty(), b -> {
                if (data != null && slot < data.players().size())
                    select.accept(data.players().get(slot));
            }, x, y + i * step, width, step - 4, () -> data != null && slot < data.players().size()
                    && data.players().get(slot).id().equals(selected)));
        }
        refresh();
    }

    void filter(String value) {
        // The query is trimmed and lower-cased once here, so the name match in refresh ignores
        // case.
        query = value.trim().toLowerCase(Locale.ROOT);
        page = 0;
        invalidate();
    }

    void roster(boolean value) {
        roster = value;
        page = 0;
        invalidate();
    }

    void move(int by) {
        // Clamps against last(), which uses the total from the previous result.
        page = Math.clamp(page + by, 0, last());
        invalidate();
    }

    int last() {
        // Zero-based index of the final page: with total 17 and 8 rows, (17 - 1) / 8 = 2. Total 0
        // gives -1 / 8 = 0 under integer division, so an empty list still has page 0.
        return Math.max(0, (total - 1) / rows.length);
    }

    private void invalidate() {
        // Clearing data and request hides every row and makes a late reply to the old request be
        // ignored.
        data = null;
        inFlight = null;
        request = 0;
        // refresh a few ticks later so quick successive changes send a single request
        ticks = 55;
        show();
    }

    void tick() {
        ticks++;
        if (inFlight == null) {
            // With nothing in flight, a refresh fires at 60 ticks: 5 ticks after invalidate's 55,
            // or 60 ticks after a reply, which keeps the list polling.
            if (ticks >= 60) refresh();
        } else if (ticks >= 200) {
            ticks = 0;
            send(inFlight);
        }
    }

    static void send(ClaimSharingPayload p) {
        if (Minecraft.getInstance().getConnection() != null) ClaimNetwork.sendToServer(p);
    }

    ClaimSharingPayload packet(int id, ClaimSharingPayload.Action action, List<UUID> ids, ClaimRole role,
                               List<String> groups, ClaimRole old, List<String> oldGroups, UUID invitationId) {
        return new ClaimSharingPayload(id, action, area.dimension(), area.claim().x(), area.claim().z(), area.id(), ids,
                query, page, role, groups, old, oldGroups, invitationId);
    }

    void refresh() {
        inFlight = null;
        ticks = 0;
        var game = Minecraft.getInstance();
        var connection = game.getConnection();
        List<UUID> ids = List.of();
        if (!roster) {
            // Candidates are listed online players, minus the claim owner (compared as id strings)
            // and the local player, whose name contains the query, sorted ignoring case.
            var profiles = connection == null ? List.<GameProfile>of()
                    : connection.getListedOnlinePlayers().stream().map(PlayerInfo::getProfile)
                    .filter(p -> !p.id().toString().equals(area.claim().ownerId())
                            && (game.player == null || !p.id().equals(game.player.getUUID())))
                    .filter(p -> p.name().toLowerCase(Locale.ROOT).contains(query))
                    .sorted(Comparator.comparing(GameProfile::name, String.CASE_INSENSITIVE_ORDER)).toList();
            total = profiles.size();
            // The page is clamped to the new total before slicing; with 8 rows, page 2 skips 16
            // profiles and takes up to 8 ids.
            page = Math.clamp(page, 0, last());
            ids = profiles.stream().skip((long) page * rows.length).limit(rows.length).map(GameProfile::id).toList();
        }
        // A new id is taken even when nothing is sent, so a reply to an earlier request no longer
        // matches.
        request = ClaimClientState.nextRequestId();
        if (connection == null) {
            data = null;
            notice = tr(roster ? "empty_roster" : "empty_online");
            show();
            return;
        }
        if (!ClaimNetwork.supportsServer()) {
            notice = tr("update_server");
            data = null;
            show();
            return;
        }
        // The loading notice appears only when no earlier result is shown, so polling keeps the
        // current rows and notice.
        if (data == null)
            notice = tr("loading");
        inFlight = packet(request, roster ? ClaimSharingPayload.Action.ROSTER : ClaimSharingPayload.Action.ONLINE,
                ids, ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR, List.of(), null);
        send(inFlight);
        show();
    }

    boolean apply(ClaimSharingPayload.Snapshot s) {
        if (request == 0 || s.requestId() != request) return false;
        inFlight = null;
        request = 0;
        ticks = 0;
        data = s;
        // Roster paging comes from the server; online paging was already worked out in refresh.
        if (roster) {
            page = s.page();
            total = s.total();
        }
        // A non-ok status becomes the better_claim.message.<status> text; an ok but empty page
        // shows the mode's empty notice.
        notice = !s.status().equals("ok")
                ? Component.translatable("better_claim.message." + s.status())
                : s.players().isEmpty() ? tr(roster ? "empty_roster" : "empty_online") : Component.empty();
        show();
        return true;
    }

    private void show() {
        for (int i = 0; i < rows.length; ++i) {
            var b = rows[i];
            if (b == null) continue;
            b.active = b.visible = data != null && i < data.players().size();
            if (!b.visible) continue;
            var p = data.players().get(i);
            String text = p.name() + " · " + role(p.role()).getString()
                    + " · " + groups(data.groups(), p.groups());
            if (p.pending())
                text = p.name() + " · " + tr("pending").getString()
                        + " · " + role(p.offeredRole()).getString()
                        + " · " + groups(data.groups(), p.offeredGroups());
            var font = Minecraft.getInstance().font;
            // Text wider than the button less 12 px is cut to the button width less 22 px, leaving
            // room for the ellipsis.
            b.setMessage(Component.literal(font.width(text) <= b.getWidth() - 12 ? text
                    : font.plainSubstrByWidth(text, b.getWidth() - 22) + "…"));
            // Roster rows always get a tooltip with the full text and the player id; online rows
            // get one only when the label was cut.
            b.setTooltip(roster ? Tooltip.create(Component.literal(text + "\n" + p.id()))
                    : font.width(text) > b.getWidth() - 12 ? Tooltip.create(Component.literal(text)) : null);
        }
    }
}
