/*
 * Answers area requests, calling the reply consumer once before returning. List requests reply
 * with one page of the areas ClaimConsole gives for the player, while single-area actions re-find
 * the area by dimension, chunk and area id and apply the change through ClaimManager. They then
 * look the area up again so the reply shows it after the change. Statuses are short keys, some cut
 * from ClaimManager message keys by status.
 */
package dev.telreren.server;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimSnapshotPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Area list, rename, untrust, entry title switch and welcome lines, for the console, the vanilla menus and the
 * mod screens alike. Each request is answered once, before returning, with the area as it now is.
 */
public final class ClaimAreaActions {
    /** Areas on one page of the list. */
    public static final int PAGE = 8;

    private ClaimAreaActions() {}

    public static void process(ServerPlayer p, ClaimAreaActionPayload packet, Consumer<ClaimAreaSnapshotPayload> reply) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        if (packet.action() == ClaimAreaActionPayload.Action.LIST
                || packet.action() == ClaimAreaActionPayload.Action.SERVER_LIST) {
            boolean server = packet.action() == ClaimAreaActionPayload.Action.SERVER_LIST;
            // A non-admin asking for the server list gets "admin_only" with an empty list.
            if (server && !ClaimManager.isAdmin(p)) {
                reply.accept(new ClaimAreaSnapshotPayload(packet.requestId(), "admin_only", List.of()));
                return;
            }
            List<ClaimEntry> all = ClaimConsole.areas(p, server, packet.value());
            // Clamps the requested page into range: with 17 areas and PAGE 8 the last page is (17
            // - 1) / 8 = 2, so a request for page 5 shows page 2, and an empty list still gives
            // page 0.
            int page = Math.clamp(packet.option(), 0, Math.max(0, (all.size() - 1) / PAGE));
            // Page number and total count go back with the page so the client can show paging;
            // skip takes a long product.
            reply.accept(new ClaimAreaSnapshotPayload(packet.requestId(), "ok", all.stream().skip((long) page * PAGE)
                    .limit(PAGE).map(c -> area(p, manager, c)).toList(), page, all.size()));
            return;
        }
        // Null means the chunk no longer holds the named area; the action is then not tried and
        // area_changed is reported.
        ClaimEntry c = find(manager, packet.dimension(), packet.x(), packet.z(), packet.area());
        String status = c == null ? "area_changed" : switch (packet.action()) {
            case RENAME -> status(manager.setName(p, c, packet.value().strip()));
            case UNTRUST -> status(manager.untrustByName(p, c, packet.value()));
            // Flips only the switch, keeping the current title and subtitle; a false result is
            // reported as not_owner.
            case TOGGLE_ENTRY_TITLE -> manager.setEntryTitle(p, c, !c.entryTitleEnabled, c.entryTitle,
                    c.entrySubtitle) ? "updated" : "not_owner";
            // Other actions change nothing and just answer with the area's current state.
            default -> "ok";
        };
        answer(p, manager, packet.requestId(), status, packet.dimension(), packet.x(), packet.z(), packet.area(), reply);
    }

    public static void processWelcome(ServerPlayer p, ClaimWelcomeActionPayload packet,
            Consumer<ClaimAreaSnapshotPayload> reply) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        ClaimEntry c = find(manager, packet.dimension(), packet.x(), packet.z(), packet.area());
        // Management rights are checked before the font is parsed; an unparsable font id or a line
        // setWelcomeLine rejects both give invalid.
        String status = c == null ? "area_changed" : !manager.mayManage(p, c) ? "not_owner"
                : Identifier.tryParse(packet.style().font()) != null
                && manager.setWelcomeLine(p, c, packet.subtitle(), packet.text(), packet.style()) ? "updated" : "invalid";
        answer(p, manager, packet.requestId(), status, packet.dimension(), packet.x(), packet.z(), packet.area(), reply);
    }

    private static void answer(ServerPlayer p, ClaimManager manager, int requestId, String status, String dimension,
            int x, int z, String areaId, Consumer<ClaimAreaSnapshotPayload> reply) {
        ClaimEntry c = find(manager, dimension, x, z, areaId);
        // The area is looked up again after the change; if it is gone an "ok" becomes
        // area_changed, any other status is kept, and the area list is empty.
        reply.accept(new ClaimAreaSnapshotPayload(requestId, c == null && status.equals("ok") ? "area_changed" : status,
                c == null ? List.of() : List.of(area(p, manager, c))));
    }

    /** The area holding chunk (x, z), if it still is the area the request names. */
    static ClaimEntry find(ClaimManager manager, String dimension, int x, int z, String areaId) {
        ClaimEntry c = manager.at(dimension, x, z);
        // A chunk now held by a different area yields null, so a request made for an area no
        // longer there does not act on its successor.
        return c != null && c.area.equals(areaId) ? c : null;
    }

    private static ClaimAreaSnapshotPayload.Area area(ServerPlayer p, ClaimManager manager, ClaimEntry c) {
        return new ClaimAreaSnapshotPayload.Area(c.area, c.dimension, ClaimSnapshotPayload.ShownClaim.from(c,
                manager.role(p, c)), manager.mayManageManagers(p, c), manager.mayManage(p, c), manager.areaSize(c),
                c.welcomeStyle);
    }

    /** The status key of a ClaimManager message ("better_claim.message.<status>"). */
    static String status(Component message) {
        // A message keyed better_claim.message.not_owner yields not_owner; a message that is not
        // translatable yields invalid.
        return message.getContents() instanceof TranslatableContents contents
                ? contents.getKey().replace("better_claim.message.", "") : "invalid";
    }
}
