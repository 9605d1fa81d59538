/*
 * Parses and runs the text form of the claim commands for one player. execute tokenizes the input
 * and handles an empty or "menu" command by opening a map or menu. Any other command goes through
 * perform to a handler that checks argument counts and delegates to ClaimManager, ClaimOperations,
 * ClaimPolicyActions, ClaimAreaActions or ClaimAdminConfig, and the resulting Result is reported
 * back to the player. Any malformed input raises IllegalArgumentException, which execute turns
 * into one syntax message. Chunk selections are kept per player in a static weak map and start
 * over when the player changes dimension; claim, unclaim and loader commands read them to build a
 * quote that is later accepted with a token. suggestions builds tab-completion candidates from the
 * same vocabulary.
 */
package dev.telreren.server;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRent;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimOpenMapPayload;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Only has static members, and the private constructor prevents instances, so all state is the
 * shared SELECTIONS map.
 */
public final class ClaimConsole {
    /**
     * Result status is a message key that report shows through ClaimMessages.status unless it is
     * "ok"; lines are extra components sent after it in order.
     */
    public record Result(String status, List<Component> lines) {
        public Result(String status) { this(status, List.of()); }
        /**
         * Only these twelve statuses count as success, so statuses such as "unclaimed",
         * "admin_only" or "not_owner" make execute return 0 even though they are reported
         * normally.
         */
        public boolean success() { return Set.of("ok", "updated", "claimed", "removed", "loading_started",
                "loading_stopped", "reserved", "reservation_cancelled", "rent_deposited", "rules_reset",
                "pvp_pending", "invite_sent").contains(status); }
    }

    /**
     * Completion candidates for the first word; every root except "menu" has a case in perform,
     * because execute handles "menu" before perform is reached.
     */
    public static final List<String> ROOTS = List.of("help", "menu", "info", "nearby", "rules", "area",
            "selection", "claim", "unclaim", "loader", "confirm", "reservation", "rent", "admin", "server",
            "add", "remove", "name", "trust", "untrust", "permission");
    /**
     * Keys are held weakly, so an entry goes away once its player object is no longer referenced
     * elsewhere; clear(p) removes it explicitly.
     */
    private static final Map<ServerPlayer, Selection> SELECTIONS = new WeakHashMap<>();

    /**
     * The dimension is fixed when a Selection is created; first is the corner set by pos1, and
     * chunks keeps insertion order without duplicates and is capped at 64 by the selection
     * handlers.
     */
    private static final class Selection {
        final String dimension;
        ChunkPos first;
        final LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();

        Selection(String dimension) {
            this.dimension = dimension;
        }
    }

    private ClaimConsole() {}

    /**
     * Prefixes the key, so "syntax" is looked up as "better_claim.vanilla.syntax" with the given
     * format arguments.
     */
    public static Component ui(ServerPlayer player, String key, Object... args) {
        return ClaimMessages.text(player, "better_claim.vanilla." + key, args);
    }

    /**
     * Returns 1 when the command succeeded and 0 otherwise, matching the success flag of the
     * Result or the menu branch.
     */
    public static int execute(ServerPlayer player, String command) {
        try {
            List<String> args = tokenize(command);
            // "menu" accepts at most one mode word, and the default is "auto"; a third token or an
            // unknown mode falls through to the syntax message.
            if (args.isEmpty() || args.getFirst().equals("menu")) {
                if (args.size() > 2) throw new IllegalArgumentException();
                String mode = args.size() == 2 ? args.get(1) : "auto";
                if (!Set.of("auto", "vanilla", "mod").contains(mode)) throw new IllegalArgumentException();
                // Auto and mod open the client map when the client accepts that payload. Mod
                // without client support only shows a hint, and vanilla, or auto without support,
                // opens the server-side home menu. For example, "menu vanilla" skips the first
                // branch, is not "mod", and reaches home.
                if (!mode.equals("vanilla")
                        && ClaimNetwork.supports(player, ClaimOpenMapPayload.TYPE)) {
                    ClaimNetwork.send(player, new ClaimOpenMapPayload());
                } else if (mode.equals("mod")) {
                    ClaimMessages.send(player, ui(player, "map_hint"));
                } else ClaimVanillaMenus.home(player);
                return 1;
            }
            Result result = perform(player, args);
            report(player, result);
            return result.success() ? 1 : 0;
        } catch (IllegalArgumentException | CommandSyntaxException ex) {
            ClaimMessages.send(player, ui(player, "syntax"));
            return 0;
        }
    }

    /**
     * An "ok" status adds no status message; only the lines are sent.
     */
    public static void report(ServerPlayer player, Result result) {
        if (!result.status().equals("ok")) ClaimMessages.status(player, result.status());
        result.lines().forEach(line -> ClaimMessages.send(player, line));
    }

    /**
     * Splits the command into words using Brigadier's reader, so quoted words may hold spaces and
     * escapes. Input over 2048 characters is rejected before reading, and more than 16 words is
     * rejected except for area invites.
     */
    public static List<String> tokenize(String command) throws CommandSyntaxException {
        if (command.length() > 2048) throw new IllegalArgumentException();
        StringReader reader = new StringReader(command);
        ArrayList<String> result = new ArrayList<>();
        while (reader.canRead()) {
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            // A word starting with a double or single quote is read as a quoted string; any other
            // word runs until the next whitespace.
            if (reader.peek() == '"' || reader.peek() == '\'') {
                result.add(reader.readQuotedString());
            } else {
                int start = reader.getCursor();
                while (reader.canRead() && !Character.isWhitespace(reader.peek())) reader.skip();
                result.add(command.substring(start, reader.getCursor()));
            }
            // After a quoted word the next character must be whitespace or the end, so input like
            // "a"b is rejected rather than split. Unquoted words already stop at whitespace.
            if (reader.canRead() && !Character.isWhitespace(reader.peek()))
                throw new IllegalArgumentException();
            // The check runs as each word is added, so parsing fails as soon as the 17th word is
            // read. Indexes 0 and 2 always exist here. The invite form "area <target> invite" plus
            // 18 arguments gives the limit of 21.
            if (result.size() > 16) {
                // Area invites may carry extra group arguments beyond the usual token limit.
                boolean invite = result.getFirst().equals("area") && result.get(2).equals("invite");
                if (!invite || result.size() > 21) throw new IllegalArgumentException();
            }
        }
        // Returns an immutable list; perform copies it into an ArrayList before any handler
        // removes or inserts words.
        return List.copyOf(result);
    }

    /**
     * Removes the root word and dispatches on it. Handlers receive the remaining mutable list and
     * may rewrite it, for example by pushing implied words to the front.
     */
    public static Result perform(ServerPlayer p, List<String> input) {
        if (input.isEmpty()) throw new IllegalArgumentException();
        ArrayList<String> args = new ArrayList<>(input);
        String root = args.removeFirst();
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        return switch (root) {
            case "help" -> new Result("ok", List.of(ui(p, "help")));
            case "info" -> { exact(args, 0); yield info(p, manager.at(p.level(), p.chunkPosition().x(),
                    p.chunkPosition().z())); }
            case "nearby" -> { exact(args, 0); yield nearby(p); }
            case "rules" -> { exact(args, 0); yield serverRules(p); }
            case "selection" -> selection(p, args);
            // "claim" and "add" map to CLAIM, and "unclaim" and "remove" map to UNCLAIM, always as
            // personal claims (serverClaims false).
            case "claim", "unclaim", "add", "remove" -> prepare(p,
                    !root.equals("claim") && !root.equals("add")
                            ? ClaimOperations.Action.UNCLAIM : ClaimOperations.Action.CLAIM, args, false);
            // The loader root covers four forms: "loader rent ...", "loader on|off [selection]",
            // "loader" and "loader status".
            case "loader" -> {
                // Replaces "rent" with "loader" so that rent sees "loader" as its first word and
                // picks the loader rent type; "loader rent deposit 5" becomes rent(["loader",
                // "deposit", "5"]).
                if (!args.isEmpty() && args.getFirst().equals("rent")) {
                    args.removeFirst(); args.addFirst("loader"); yield rent(p, args);
                }
                // Any first word other than "status" must be on or off; the rest is left for
                // prepare, which accepts nothing or "selection".
                if (!args.isEmpty() && !args.getFirst().equals("status")) {
                    String mode = args.removeFirst();
                    if (!Set.of("on", "off").contains(mode)) throw new IllegalArgumentException();
            yield prepare(p, mode.equals("on")
                            ? ClaimOperations.Action.LOAD : ClaimOperations.Action.UNLOAD, args, false);
                }
                // At this point args is empty or starts with "status", so only "loader" and
                // "loader status" pass; "loader status x" is rejected.
                exact(args, args.isEmpty() ? 0 : 1);
                yield new Result("ok", List.of(ui(p, "loader_status",
                        manager.loaderCount(p.getUUID()), TelreRenConfig.MAX_LOADERS.get())));
            }
            // The single argument is the token that prepare put into the clickable confirm line.
            case "confirm" -> { exact(args, 1); yield new Result(ClaimOperations.confirm(p, args.getFirst())); }
            // Takes exactly one word, cancel or status. Cancel also drops any pending claim
            // operation, so an earlier quote can no longer be confirmed.
            case "reservation" -> {
                exact(args, 1);
                if (args.getFirst().equals("cancel")) {
                    manager.safety().cancel(p, "reservation_cancel");
                    ClaimOperations.clear(p);
                    yield new Result("reservation_cancelled");
                }
                if (!args.getFirst().equals("status")) throw new IllegalArgumentException();
                // Snapshot is taken around the player's current chunk coordinates and passed 16 as
                // its last argument; the line shows own batches, chunks and two formatted
                // durations.
                ClaimReservationPayload state = manager.safety().snapshot(p,
                        p.chunkPosition().x(), p.chunkPosition().z(), 16);
                yield new Result("ok", List.of(ui(p, "reservation_status", state.ownBatches(),
                        state.ownChunks(), ClaimDuration.format(state.ownSeconds()),
                        ClaimDuration.format(state.combatSeconds()))));
            }
            case "rent" -> rent(p, args);
            case "area" -> area(p, args);
            // Shorthand for area commands on the current chunk. The two addFirst calls put "here"
            // before the root, so "trust Steve" becomes area(["here", "trust", "Steve"]).
            case "name", "trust", "untrust", "permission" -> {
                args.addFirst(root); args.addFirst("here"); yield area(p, args);
            }
            case "admin" -> admin(p, args);
            // Server claims need admin rights, which are checked before any argument parsing, so a
            // non-admin gets "admin_only" and never a syntax message.
            case "server" -> {
                // An empty command or "list" shows the first page of server claims only, with no
                // search text.
                if (!ClaimManager.isAdmin(p)) yield new Result("admin_only");
                if (args.isEmpty() || args.getFirst().equals("list")) {
                    yield areas(p, 0, "", true);
                }
                String action = args.removeFirst();
            // "server loader on|off [selection]" mirrors the player loader form but passes
            // serverClaims true.
            if (action.equals("loader")) {
                    if (args.isEmpty()) throw new IllegalArgumentException();
                    String mode = args.removeFirst();
                    if (!Set.of("on", "off").contains(mode)) throw new IllegalArgumentException();
            yield prepare(p, mode.equals("on")
                            ? ClaimOperations.Action.LOAD : ClaimOperations.Action.UNLOAD, args, true);
                }
                if (!Set.of("claim", "add", "unclaim", "remove").contains(action))
                    throw new IllegalArgumentException();
                yield prepare(p, !action.equals("claim") && !action.equals("add")
                        ? ClaimOperations.Action.UNCLAIM : ClaimOperations.Action.CLAIM, args, true);
            }
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Returns an immutable copy in insertion order. Because it goes through selectionState,
     * calling it after a dimension change yields an empty list and starts a new selection.
     */
    public static List<ChunkPos> selected(ServerPlayer p) {
        return List.copyOf(selectionState(p).chunks);
    }

    /**
     * Compares the dimension identifier string. A missing entry or a different dimension replaces
     * the stored selection, dropping its chunks and first corner.
     */
    private static Selection selectionState(ServerPlayer p) {
        String dimension = p.level().dimension().identifier().toString();
        Selection state = SELECTIONS.get(p);
        // This is the only place a Selection is created, so every stored selection belongs to the
        // player's current dimension when it is read.
        if (state == null || !state.dimension.equals(dimension)) {
            state = new Selection(dimension);
            SELECTIONS.put(p, state);
        }
        return state;
    }

    /**
     * No arguments means info. clear and info take no further arguments. pos1, pos2, add and
     * remove take either nothing, meaning the current chunk, or an x and z chunk coordinate.
     */
    private static Result selection(ServerPlayer p, List<String> args) {
        if (args.isEmpty()) args = List.of("info");
        String action = args.getFirst();
        Selection state = selectionState(p);
        if (action.equals("clear")) {
            exact(args, 1);
            state.chunks.clear();
            state.first = null;
            ClaimOperations.clear(p);
            ClaimMapQuotes.clear(p);
        } else if (!action.equals("info")) {
            // Explicit coordinates must lie in -1,875,000 to 1,874,999; parse errors and
            // out-of-range values both end in the syntax message.
            if (args.size() != 1 && args.size() != 3) throw new IllegalArgumentException();
            ChunkPos pos = args.size() == 1 ? p.chunkPosition() : new ChunkPos(
                    integer(args.get(1), -1_875_000, 1_874_999), integer(args.get(2), -1_875_000, 1_874_999));
            switch (action) {
                case "pos1" -> state.first = pos;
                case "pos2" -> {
                    if (state.first == null) throw new IllegalArgumentException();
                    // The rectangle is inclusive on both axes and computed in long, so far-apart
                    // corners cannot overflow before the 64-chunk check. From first (0,0), pos2
                    // (7,7) gives 8×8 = 64 and passes; pos2 (8,7) gives 9×8 = 72 and is rejected.
                    long width = Math.abs((long) pos.x() - state.first.x()) + 1L;
                    long height = Math.abs((long) pos.z() - state.first.z()) + 1L;
                    if (width * height > 64L) throw new IllegalArgumentException();
                    // pos2 replaces the whole chunk set with the rectangle, but keeps first, so
                    // calling pos2 again re-spans from the same corner.
                    state.chunks.clear();
                    for (int x = Math.min(pos.x(), state.first.x());
                            x <= Math.max(pos.x(), state.first.x()); x++) {
                        for (int z = Math.min(pos.z(), state.first.z());
                                z <= Math.max(pos.z(), state.first.z()); z++) state.chunks.add(new ChunkPos(x, z));
                    }
                }
                case "add" -> {
                    // Adding a chunk already in the set is allowed even at 64, because the set
                    // ignores the duplicate.
                    if (!state.chunks.contains(pos) && state.chunks.size() >= 64)
                        throw new IllegalArgumentException();
                    state.chunks.add(pos);
                }
                case "remove" -> state.chunks.remove(pos);
                default -> throw new IllegalArgumentException();
            }
            // Any change to the selection drops the pending operation, so a quote made for the old
            // selection cannot be confirmed.
            ClaimOperations.clear(p);
        } else exact(args, 1);
        return new Result("ok", List.of(ui(p, "selection_status", state.dimension,
                state.chunks.size(), state.first == null ? "-" : state.first.x() + ", " + state.first.z(),
                state.chunks.toString())));
    }

    /**
     * Accepts either no argument, meaning the current chunk, or the single word "selection",
     * meaning the stored selection.
     */
    private static Result prepare(ServerPlayer p, ClaimOperations.Action action, List<String> args,
            boolean serverClaims) {
        if (args.size() > 1 || !args.isEmpty() && !args.getFirst().equals("selection"))
            throw new IllegalArgumentException();
        List<ChunkPos> chunks = args.isEmpty() ? List.of(p.chunkPosition()) : selected(p);
        ClaimOperations.Pending pending = ClaimOperations.prepare(
                p, action, chunks, serverClaims);
        // A null pending means the operation was refused; preview is run only to get the status
        // that explains why.
        if (pending == null) return new Result(ClaimOperations.preview(
                p, action, chunks, serverClaims).status());
        ClaimOperations.Preview quote = pending.preview();
        // The confirm text runs "/telreren confirm <token>" when clicked, and the same command is
        // also sent as plain text.
        MutableComponent confirm = ui(p, "confirm").copy()
                .withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand(
                        "/telreren confirm " + pending.token())));
        // The quote shows the action name, the chunk count, the dimension, the cost, the payment
        // and the value after payment. The payment is the item id in ITEM mode and the mode name
        // otherwise. It also shows a fixed 60-second duration.
        return new Result("ok", List.of(ui(p, "quote", action.name(), chunks.size(), pending.dimension(),
                quote.cost(), quote.payment().mode() == ClaimPayment.Mode.ITEM ? quote.payment().itemId()
                : quote.payment().mode().name(), quote.after(), ClaimDuration.format(60L)),
                confirm, Component.literal("/telreren confirm " + pending.token())));
    }

    /**
     * The query matches as a case-insensitive substring of the name, owner name, dimension and
     * area id joined with spaces. Because of the join, "farm alex" matches an area named Farm
     * owned by Alex. Results are sorted by name ignoring case, then by area id.
     */
    public static List<ClaimEntry> areas(ServerPlayer p, boolean server, String query) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        return manager.manageableAreas(p)
                .filter(c -> !server || c.isServerClaim())
                .filter(c -> query.isBlank() || (c.name + " " + c.ownerName + " " + c.dimension + " " + c.area)
                        .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing((ClaimEntry c) -> c.name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(c -> c.area)).toList();
    }

    /**
     * page is zero-based and clamped to the last page, so a too-large request shows the last page
     * instead of an empty one.
     */
    private static Result areas(ServerPlayer p, int page, String query, boolean server) {
        List<ClaimEntry> all = areas(p, server, query);
        ArrayList<Component> lines = new ArrayList<>();
        // Max keeps the upper bound non-negative when the list is empty, so an empty result shows
        // page 1 of 1 with a count of 0.
        int actual = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / ClaimAreaActions.PAGE));
        lines.add(ui(p, "areas_status", actual + 1, Math.max(1, (all.size() + ClaimAreaActions.PAGE - 1) / ClaimAreaActions.PAGE), all.size()));
        // The offset is computed in long before skipping, so large page numbers cannot overflow.
        all.stream().skip(actual * (long) ClaimAreaActions.PAGE).limit(ClaimAreaActions.PAGE)
                .forEach(c -> lines.add(areaLabel(p, c)));
        return new Result("ok", lines);
    }

    /**
     * A blank area name falls back to the owner's name.
     */
    public static Component areaLabel(ServerPlayer p, ClaimEntry c) {
        return ui(p, "area_label", c.name.isBlank() ? c.ownerName : c.name, c.area, c.dimension, c.x, c.z);
    }

    /**
     * "here" returns whatever claim covers the current chunk, even one the player cannot manage.
     * Any other target must equal the id of an area the player can manage, and null is returned
     * when none matches.
     */
    public static ClaimEntry resolveArea(ServerPlayer p, String target) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        if (target.equals("here")) return manager.at(p.level(), p.chunkPosition().x(), p.chunkPosition().z());
        return manager.manageableAreas(p).filter(c -> c.area.equals(target)).findFirst().orElse(null);
    }

    /**
     * A null entry reports "unclaimed"; otherwise the label is followed by the owner, the caller's
     * role in the area and the area size.
     */
    public static Result info(ServerPlayer p, ClaimEntry c) {
        if (c == null) return new Result("unclaimed");
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        return new Result("ok", List.of(areaLabel(p, c), ui(p, "area_status", c.ownerName,
                manager.role(p, c).name(), manager.areaSize(c))));
    }

    /**
     * Draws a 9×9 text grid centred on the player's chunk. Each row is one z from -4 to +4, and
     * each cell is one x from -4 to +4.
     */
    private static Result nearby(ServerPlayer p) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(ui(p, "nearby_hint", p.chunkPosition().x(), p.chunkPosition().z()));
        for (int z = -4; z <= 4; z++) {
            MutableComponent row = Component.empty();
            for (int x = -4; x <= 4; x++) {
                int cx = p.chunkPosition().x() + x;
                int cz = p.chunkPosition().z() + z;
                ClaimEntry c = manager.at(p.level(), cx, cz);
                // Server claims are tested before ownership, so they always show as "S". "O" means
                // the owner string equals the player's UUID string, "X" is another owner, and "."
                // is unclaimed. Hovering a cell shows its coordinates and the owner's name.
                String symbol = c == null ? ". " : c.isServerClaim() ? "S " : c.owner.equals(p.getUUID().toString())
                        ? "O " : "X ";
                row.append(Component.literal(symbol).withStyle(style -> style.withHoverEvent(
                        new HoverEvent.ShowText(Component.literal(cx + ", " + cz
                                + (c == null ? "" : " · " + c.ownerName))))));
            }
            lines.add(row);
        }
        return new Result("ok", lines);
    }

    /**
     * Picks loader rent when the first word is loader, loaders or chunkloader, and claim rent
     * otherwise. The type word, or claim/claims, is then removed.
     */
    private static Result rent(ServerPlayer p, List<String> args) {
        ClaimRentType type = !args.isEmpty() && Set.of("loader", "loaders", "chunkloader").contains(args.getFirst())
                ? ClaimRentType.LOADERS : ClaimRentType.CLAIMS;
        // args must be mutable here; both callers pass the ArrayList built in perform.
        if (!args.isEmpty() && Set.of("claim", "claims", "loader", "loaders", "chunkloader").contains(args.getFirst()))
            args.removeFirst();
        ClaimRent rent = ClaimManager.get(p.level().getServer()).rent(type);
        String status = "ok";
        // Recovery exists only for claim rent. "rent loader recovery" skips this test and then
        // fails the status check below, giving the syntax message.
        if (!type.loaders() && args.size() == 1 && args.getFirst().equals("recovery"))
            return new Result("ok", rent.recoveryStatus(p));
        // "deposit n" takes n from 1 to 100,000. Besides deposit, only an empty list or "status"
        // is accepted, and every accepted form ends by showing the snapshot.
        if (args.size() == 2 && args.getFirst().equals("deposit")) {
            status = rent.deposit(p, integer(args.get(1), 1, 100_000));
        } else if (!args.isEmpty() && (args.size() != 1 || !args.getFirst().equals("status")))
            throw new IllegalArgumentException();
        ClaimRentSnapshotPayload s = rent.snapshot(p, 0, status);
        ArrayList<Component> lines = new ArrayList<>();
        // The total per charge is chunks times cost computed in long. A negative next time shows
        // the no-claims text, and a negative grace time falls back to the configured grace.
        // Payment shows "XP" in XP mode and the configured item otherwise.
        lines.add(Component.translatable(type.text("command"), s.balance(), s.debt(),
                s.chunks(), (long) s.chunks() * s.settings().cost(),
                s.nextSeconds() < 0 ? Component.translatable(type.text("no_claims"))
                        : ClaimDuration.format(s.nextSeconds()), ClaimDuration.format(
                        s.graceSeconds() < 0 ? s.settings().graceSeconds() : s.graceSeconds()),
                s.settings().mode() == ClaimPayment.Mode.XP ? "XP" : s.settings().item(),
                ClaimDuration.format(s.settings().intervalSeconds())));
        // A disabled rent type takes priority over one whose settings are not usable; at most one
        // of these notes is added.
        if (!s.enabled()) lines.add(Component.translatable("better_claim.message."
                + (type.loaders() ? "loader_rent_disabled" : "rent_disabled")));
        else if (!s.usable()) lines.add(Component.translatable("better_claim.message."
                + (type.loaders() ? "loader_rent_invalid" : "rent_invalid")));
        return new Result(status, lines);
    }

    /**
     * Takes either "list [page] [query]" or "<target> <action> ...", where the target is "here" or
     * an area id resolved by resolveArea.
     */
    private static Result area(ServerPlayer p, List<String> args) {
        if (args.isEmpty() || args.getFirst().equals("list")) {
            // The page is 1-based on input and converted to zero-based before areas clamps it.
            if (args.size() > 3) throw new IllegalArgumentException();
            return areas(p, args.size() > 1 ? integer(args.get(1), 1, 100_000) - 1 : 0,
                    args.size() > 2 ? args.get(2) : "", false);
        }
        // Info is answered before the null and permission checks, so it works on any claim at
        // "here" and reports "unclaimed" for none.
        if (args.size() < 2) throw new IllegalArgumentException();
        ClaimEntry c = resolveArea(p, args.getFirst());
        String action = args.get(1);
        List<String> actionArgs = args.subList(2, args.size());
        if (action.equals("info")) { exact(actionArgs, 0); return info(p, c); }
        // Every other action needs a resolved area and manage rights, checked in that order, which
        // gives "area_changed" and then "not_owner".
        if (c == null) return new Result("area_changed");
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        if (!manager.mayManage(p, c)) return new Result("not_owner");
        return switch (action) {
            case "members" -> { exact(actionArgs, 0); yield new Result("ok", c.members.stream()
                    .<Component>map(m -> Component.literal(manager.playerName(m.id(), m.name()) + " · " + m.id()
                            + " · " + m.role())).toList()); }
            // Takes an optional 1-based page and, only when a page is given, a lowercase search
            // text.
            case "settings" -> {
                if (actionArgs.size() > 2) throw new IllegalArgumentException();
                int requested = actionArgs.isEmpty() ? 0 : integer(actionArgs.getFirst(), 1, 100_000) - 1;
                String search = actionArgs.size() == 2
                        ? actionArgs.get(1).toLowerCase(Locale.ROOT) : "";
                ArrayList<Component> rows = new ArrayList<>();
                ClaimServerRules rules = manager.resolvedServerRules();
                // Visitor and member rows use the non-rule keys and rule rows use the rule keys. A
                // row is kept when the search text appears in either its key or its kind.
                for (String kind : List.of("visitor", "member", "rule"))
                    for (String key : ClaimPolicyValues.keys(kind.equals("rule"))) {
                        if (!search.isEmpty() && !key.contains(search) && !kind.contains(search)) continue;
                        ClaimServerRules.Setting setting = ClaimPolicyValues.setting(
                                rules, key, kind.equals("rule"));
                        rows.add(ui(p, "setting_status", kind, key,
                                ClaimPolicyValues.stored(c, kind, "", key),
                                Objects.toString(ClaimPolicyValues.effective(c, rules, kind, "", key), "inherit"),
                                setting.mode().name(), setting.defaultValue()));
                    }
                // Eight rows per page. With 20 rows there are (20+7)/8 = 3 pages, and a request
                // for page 5 (index 4) is clamped to index (20-1)/8 = 2.
                int page = Math.clamp(requested, 0, Math.max(0, (rows.size() - 1) / 8));
                ArrayList<Component> lines = new ArrayList<>();
                lines.add(ui(p, "settings_page", page + 1,
                        Math.max(1, (rows.size() + 7) / 8), rows.size()));
                lines.addAll(rows.stream().skip(page * 8L).limit(8).toList());
                yield new Result("ok", lines);
            }
            // All remaining words are joined with single spaces, so "area here name My Base"
            // renames to "My Base".
            case "name" -> {
                if (actionArgs.isEmpty()) throw new IllegalArgumentException();
                yield areaAction(p, c, ClaimAreaActionPayload.Action.RENAME, 0, String.join(" ", actionArgs));
            }
            // The first argument is an online player's name, the second is an optional role, and
            // the rest are groups. "group_required" is returned only when there are no arguments
            // or the first one is the literal "--no-groups".
            case "trust", "invite" -> {
                if (actionArgs.isEmpty() || actionArgs.getFirst().equals("--no-groups"))
                    yield new Result("group_required");
                // Eighteen arguments after the action matches the 21-word limit that tokenize
                // allows for invites.
                if (actionArgs.size() > 18) throw new IllegalArgumentException();
                // The default role is MEMBER; any role word other than member or manager is
                // rejected.
                ClaimRole role = actionArgs.size() < 2 ? ClaimRole.MEMBER : switch (actionArgs.get(1)) {
                    case "member" -> ClaimRole.MEMBER;
                    case "manager" -> ClaimRole.MANAGER;
                    default -> throw new IllegalArgumentException();
                };
                ServerPlayer player = p.level().getServer().getPlayerList().getPlayerByName(actionArgs.getFirst());
                if (player == null) yield new Result("target_offline");
                // Each group is resolved by id or name through groupId, and an unknown group
                // becomes a syntax error.
                List<String> groups = actionArgs.stream().skip(2).map(g -> groupId(c, g)).toList();
                // When the caller may not manage managers and the player already has a policy
                // entry, the player's existing groups come first and the new groups are added
                // after them without duplicates, so earlier memberships are kept in the invite.
                if (!groups.isEmpty() && !manager.mayManageManagers(p, c)) {
                    ClaimPolicy.Person subject = c.policy.person(player.getStringUUID());
                    if (subject != null) {
                        LinkedHashSet<String> combined = new LinkedHashSet<>(subject.groups());
                        combined.addAll(groups);
                        groups = List.copyOf(combined);
                    }
                }
                yield new Result(manager.sharing().invite(p, c, player, role, groups));
            }
            // Takes exactly one word, which is passed as the value of the UNTRUST action.
            case "untrust" -> { exact(actionArgs, 1); yield areaAction(p, c,
                    ClaimAreaActionPayload.Action.UNTRUST, 0, actionArgs.getFirst()); }
            case "permission" -> { exact(actionArgs, 3); if (!Set.of("visitor", "member")
                    .contains(actionArgs.getFirst())) throw new IllegalArgumentException();
                yield policy(p, c, ClaimPolicyActionPayload.Action.BASE_RIGHT,
                        actionArgs.getFirst(), actionArgs.get(1), value(actionArgs.get(2))); }
            case "rule" -> { exact(actionArgs, 2); yield policy(p, c, ClaimPolicyActionPayload.Action.RULE,
                    "", actionArgs.getFirst(), value(actionArgs.get(1))); }
            case "group" -> group(p, c, actionArgs);
            case "person" -> person(p, c, actionArgs);
            case "welcome" -> welcome(p, c, actionArgs);
            // Without a trailing "confirm" only a hint is shown. Before confirm, "groups" and/or
            // "people" select what else to reset. These are sent as "true"/"false" strings in the
            // subject and key, so "reset groups confirm" sends "true" and "false".
            case "reset" -> {
                if (actionArgs.isEmpty() || !actionArgs.getLast().equals("confirm"))
                    yield new Result("ok", List.of(ui(p, "reset_hint")));
                List<String> extras = actionArgs.subList(0, actionArgs.size() - 1);
                // At most two extra words are allowed, and each must be "groups" or "people".
                if (extras.size() > 2 || extras.stream().anyMatch(s -> !Set.of("groups", "people").contains(s)))
                    throw new IllegalArgumentException();
                // The value "confirm" is sent as part of the payload for the reset action.
                yield policy(p, c, ClaimPolicyActionPayload.Action.RESET,
                        Boolean.toString(extras.contains("groups")), Boolean.toString(extras.contains("people")),
                        "confirm");
            }
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * A null area sends an empty dimension and area id with zero coordinates; the admin commands
     * use this form. The request id is always 0.
     */
    public static Result policy(ServerPlayer p, ClaimEntry c,
            ClaimPolicyActionPayload.Action action, String subject, String key, String value) {
        // The reply is stored in a one-element array and read right after process returns, so
        // process must invoke the callback before returning.
        ClaimPolicySnapshotPayload[] result = new ClaimPolicySnapshotPayload[1];
        ClaimPolicyActions.process(p, new ClaimPolicyActionPayload(0, action, c == null ? "" : c.dimension,
                c == null ? 0 : c.x, c == null ? 0 : c.z, c == null ? "" : c.area,
                subject, key, value), reply -> result[0] = reply);
        return new Result(result[0].status());
    }

    /**
     * Same pattern as policy, but c must be non-null because its fields are read directly.
     */
    private static Result areaAction(ServerPlayer p, ClaimEntry c,
            ClaimAreaActionPayload.Action action, int option, String value) {
        ClaimAreaSnapshotPayload[] result = new ClaimAreaSnapshotPayload[1];
        ClaimAreaActions.process(p, new ClaimAreaActionPayload(0, action,
                c.dimension, c.x, c.z, c.area, option, value), reply -> result[0] = reply);
        return new Result(result[0].status());
    }

    /**
     * Takes "list" or nothing, "create <name>", or "<group> rename|delete|permission|add|remove
     * ...", where the group is given by id or name.
     */
    private static Result group(ServerPlayer p, ClaimEntry c, List<String> args) {
        if (args.isEmpty() || args.getFirst().equals("list")) return new Result("ok",
                c.policy.groups().stream().<Component>map(g -> Component.literal(g.name() + " · " + g.id()
                        + " · " + g.rights())).toList());
        if (args.getFirst().equals("create")) { exact(args, 2);
            return policy(p, c, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", args.get(1)); }
        if (args.size() < 2) throw new IllegalArgumentException();
        // Resolved before the sub-action is read, so an unknown group fails even when the
        // sub-action is also invalid.
        String id = groupId(c, args.getFirst());
        return switch (args.get(1)) {
            case "rename" -> { exact(args, 3); yield policy(p, c,
                    ClaimPolicyActionPayload.Action.RENAME_GROUP, id, "", args.get(2)); }
            case "delete" -> { exact(args, 3); if (!args.get(2).equals("confirm")) throw new IllegalArgumentException();
                yield policy(p, c, ClaimPolicyActionPayload.Action.DELETE_GROUP, id, "", ""); }
            case "permission" -> { exact(args, 4); yield policy(p, c,
                    ClaimPolicyActionPayload.Action.GROUP_RIGHT, id, args.get(2), value(args.get(3))); }
            case "add" -> { exact(args, 3); yield policy(p, c,
                    ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER, id, "", args.get(2)); }
            // Removal resolves the player to an id that must already be in the area. It reuses
            // GROUP_MEMBER with the person as subject, the group as key and "false" as value, the
            // same encoding that person group remove uses.
            case "remove" -> { exact(args, 3); yield policy(p, c,
                    ClaimPolicyActionPayload.Action.GROUP_MEMBER, personId(p, c, args.get(2)), id, "false"); }
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Takes "list" or nothing, "add <name>", or "<person> remove|permission|group ...", where the
     * person reference is resolved through the sharing lookup.
     */
    private static Result person(ServerPlayer p, ClaimEntry c, List<String> args) {
        if (args.isEmpty() || args.getFirst().equals("list")) return new Result("ok",
                c.policy.people().stream().<Component>map(person -> Component.literal(
                        ClaimManager.get(p.level().getServer()).playerName(person.id(), person.name())
                                + " · " + person.id() + " · " + person.groups())).toList());
        if (args.getFirst().equals("add")) { exact(args, 2);
            return policy(p, c, ClaimPolicyActionPayload.Action.ADD_PERSON, "", "", args.get(1)); }
        if (args.size() < 2) throw new IllegalArgumentException();
        // Resolved before the sub-action, so every per-person form needs exactly one matching
        // player who is already in the policy or a member.
        String id = personId(p, c, args.getFirst());
        return switch (args.get(1)) {
            case "remove" -> { exact(args, 3); if (!args.get(2).equals("confirm")) throw new IllegalArgumentException();
                yield policy(p, c, ClaimPolicyActionPayload.Action.REMOVE_PERSON, id, "", ""); }
            case "permission" -> { exact(args, 4); yield policy(p, c,
                    ClaimPolicyActionPayload.Action.PERSON_RIGHT, id, args.get(2), value(args.get(3))); }
            // The fourth word must be add or remove, and it is sent as "true" or "false" together
            // with the resolved group id.
            case "group" -> { exact(args, 4); if (!Set.of("add", "remove").contains(args.get(3)))
                throw new IllegalArgumentException();
                    yield policy(p, c, ClaimPolicyActionPayload.Action.GROUP_MEMBER, id,
                            groupId(c, args.get(2)), Boolean.toString(args.get(3).equals("add"))); }
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Info shows the enabled flag, both texts, both colours as six-digit hex (0xFF8800 shows as
     * "#FF8800") and both fonts.
     */
    private static Result welcome(ServerPlayer p, ClaimEntry c, List<String> args) {
        if (args.isEmpty() || args.getFirst().equals("info")) return new Result("ok", List.of(ui(p, "welcome_status",
                c.entryTitleEnabled, c.entryTitle, c.entrySubtitle, String.format(Locale.ROOT, "#%06X / #%06X",
                        c.welcomeStyle.title().color(), c.welcomeStyle.subtitle().color()),
                c.welcomeStyle.title().font(), c.welcomeStyle.subtitle().font())));
        // On or off toggles only when the state differs; asking for the current state returns
        // "updated" without sending an action.
        if (args.size() == 1 && Set.of("on", "off").contains(args.getFirst())) {
            if (c.entryTitleEnabled == args.getFirst().equals("on")) return new Result("updated");
            return areaAction(p, c, ClaimAreaActionPayload.Action.TOGGLE_ENTRY_TITLE, 0, "");
        }
        // Takes title|subtitle, then text|color|font, then a value. The fields not being changed
        // keep their current values, so the full text and style are always sent.
        exact(args, 3);
        if (!Set.of("title", "subtitle").contains(args.getFirst())) throw new IllegalArgumentException();
        boolean sub = args.getFirst().equals("subtitle");
        String text = sub ? c.entrySubtitle : c.entryTitle;
        ClaimTextStyle previous = sub ? c.welcomeStyle.subtitle() : c.welcomeStyle.title();
        ClaimTextStyle style = previous;
        switch (args.get(1)) {
            case "text" -> text = args.get(2);
            // A colour may be written with or without '#' and in either case; "#ff8800" parses to
            // 16746496 and keeps the previous font.
            case "color" -> { if (!args.get(2).matches("#?[0-9a-fA-F]{6}")) throw new IllegalArgumentException();
                style = new ClaimTextStyle(Integer.parseInt(args.get(2).replace("#", ""), 16), previous.font()); }
            case "font" -> style = new ClaimTextStyle(previous.color(), args.get(2));
            default -> throw new IllegalArgumentException();
        }
        // Uses the same synchronous-callback pattern as policy, with the welcome payload carrying
        // the subtitle flag, text and style.
        ClaimAreaSnapshotPayload[] reply = new ClaimAreaSnapshotPayload[1];
        ClaimAreaActions.processWelcome(p, new ClaimWelcomeActionPayload(0, c.dimension,
                        c.x, c.z, c.area, sub, text, style), response -> reply[0] = response);
        return new Result(reply[0].status());
    }

    /**
     * Admin rights are checked first, so non-admins get "admin_only" for every form, including
     * malformed ones.
     */
    private static Result admin(ServerPlayer p, List<String> args) {
        if (!ClaimManager.isAdmin(p)) return new Result("admin_only");
        // No arguments opens the admin screen over the network; "menu" opens the server-side admin
        // menu instead.
        if (args.isEmpty()) { ClaimNetwork.openAdmin(p); return new Result("ok"); }
        if (args.getFirst().equals("menu")) { exact(args, 1); ClaimVanillaMenus.admin(p);
            return new Result("ok"); }
        // Forms are "rent claims|loaders [status]", "rent ... menu" and "rent ... set <field>
        // <value>".
        if (args.getFirst().equals("rent")) {
            if (args.size() < 2) throw new IllegalArgumentException(); ClaimRentType type;
            type = switch (args.get(1)) {
                case "claim", "claims" -> ClaimRentType.CLAIMS;
                case "loader", "loaders" -> ClaimRentType.LOADERS;
                default -> throw new IllegalArgumentException();
            };
            // Status shows the config's string form followed by the interval and grace durations.
            if (args.size() == 2 || args.size() == 3 && args.get(2).equals("status")) {
                ClaimRentConfig current = ClaimRentConfig.current(type);
                return new Result("ok", List.of(Component.literal(type.name() + " = " + current),
                        ClaimDuration.format(current.settings().intervalSeconds()),
                        ClaimDuration.format(current.settings().graceSeconds())));
            } else if (args.size() == 3 && args.get(2).equals("menu")) {
                ClaimVanillaMenus.rentAdmin(p, type); return new Result("ok");
            }
            // Each field name maps to a config key built from the type's prefix. For example,
            // "rent loaders set cost 3" applies the prefix plus "CostPerChunk" with the value "3".
            exact(args, 5);
            if (!args.get(2).equals("set")) throw new IllegalArgumentException();
            String key = switch (args.get(3)) {
                case "enabled" -> type.enabledKey();
                case "payment" -> type.configPrefix() + "Payment";
                case "item" -> type.configPrefix() + "Item";
                case "cost" -> type.configPrefix() + "CostPerChunk";
                case "interval" -> type.configPrefix() + "IntervalSeconds";
                case "grace" -> type.configPrefix() + "GraceSeconds";
                // Recovery applies only to claim rent and uses its own fixed key.
                case "recovery" -> { if (type.loaders()) throw new IllegalArgumentException();
                    yield "claimRentRecoverySeconds"; }
                default -> throw new IllegalArgumentException();
            };
            return new Result(ClaimAdminConfig.apply(p, Map.of(key, args.get(4))));
        }
        // Takes list (or nothing), "get <key>" or "set <key> <value>", each backed by
        // ClaimAdminConfig.
        if (args.getFirst().equals("config")) {
            if (args.size() == 1 || args.size() == 2 && args.get(1).equals("list"))
                return new Result("ok", ClaimAdminConfig.settings().stream()
                        .<Component>map(s -> Component.literal(s.key() + " = " + s.value().get())).toList());
            if (args.size() == 3 && args.get(1).equals("get")) {
                ClaimAdminConfig.Setting s = ClaimAdminConfig.setting(args.get(2));
                return new Result("ok", List.of(Component.literal(s.key() + " = " + s.value().get())));
            }
            exact(args, 4);
            if (!args.get(1).equals("set")) throw new IllegalArgumentException();
            return new Result(ClaimAdminConfig.apply(p, Map.of(args.get(2), args.get(3))));
        }
        // Resets through the policy path with no area, and only when "confirm" is given.
        if (args.getFirst().equals("reset")) {
            exact(args, 2);
            if (!args.get(1).equals("confirm")) throw new IllegalArgumentException();
            return policy(p, null, ClaimPolicyActionPayload.Action.ADMIN_RESET, "", "", "confirm");
        }
        if (args.getFirst().equals("rules")) return serverRules(p);
        // Remaining forms are "rule|permission <key> <mode> [value]"; any other first word or
        // count is rejected.
        if (args.size() < 3 || args.size() > 4 || !Set.of("rule", "permission").contains(args.getFirst()))
            throw new IllegalArgumentException();
        // The mode is upper-cased so that input in any case matches the enum constant names.
        String mode = args.get(2).toUpperCase(Locale.ROOT);
        // Rejects unknown mode names before anything is changed.
        ClaimServerRules.Mode.valueOf(mode);
        boolean permission = args.getFirst().equals("permission");
        // The value is the explicit one when given. Otherwise permissions default to "false" and
        // rules keep their current resolved default, so omitting the value changes only the mode.
        String defaultValue = args.size() == 4 ? value(args.get(3))
                : permission ? "false"
                : Boolean.toString(ClaimPolicyValues.setting(ClaimManager.get(p.level().getServer())
                        .resolvedServerRules(), args.get(1), true).defaultValue());
        // An explicit "inherit" has no meaning at server level and is rejected.
        if (defaultValue.equals("inherit")) throw new IllegalArgumentException();
        return policy(p, null, permission ? ClaimPolicyActionPayload.Action.ADMIN_PERMISSION
                : ClaimPolicyActionPayload.Action.ADMIN_SET, mode, args.get(1), defaultValue);
    }

    /**
     * Prints one "mode / default" line per permission, rule and registered addon setting, in that
     * order. Permission and rule keys carry "permission." and "rule." prefixes, while addon keys
     * are shown as they are.
     */
    public static Result serverRules(ServerPlayer p) {
        ClaimServerRules rules = ClaimManager.get(p.level().getServer()).resolvedServerRules();
        ArrayList<Component> lines = new ArrayList<>();
        for (ClaimPermission right : ClaimPermission.values()) {
            ClaimServerRules.Setting s = rules.permissionSetting(right);
            lines.add(Component.literal("permission." + right.key() + " = " + s.mode() + " / " + s.defaultValue()));
        }
        for (ClaimRule rule : ClaimRule.values()) {
            ClaimServerRules.Setting s = rules.setting(rule);
            lines.add(Component.literal("rule." + rule.key() + " = " + s.mode() + " / " + s.defaultValue()));
        }
        for (ClaimAddonSetting addon : ClaimAddonRegistry.definitions()) {
            ClaimServerRules.Setting s = rules.addonSetting(addon);
            lines.add(Component.literal(addon.key() + " = " + s.mode() + " / " + s.defaultValue()));
        }
        return new Result("ok", lines);
    }

    /**
     * Matches the exact id or the name ignoring case, and the first such group wins; no match
     * throws, which becomes the syntax message.
     */
    public static String groupId(ClaimEntry c, String input) {
        return c.policy.groups().stream().filter(g -> g.id().equals(input)
                        || g.name().equalsIgnoreCase(input)).findFirst()
                .orElseThrow(IllegalArgumentException::new).id();
    }

    /**
     * An exact id already in the policy is returned unchanged. Otherwise exactly one person must
     * have that name ignoring case, and zero or several matches are rejected.
     */
    public static String personId(ClaimEntry c, String input) {
        if (c.policy.person(input) != null) return input;
        List<ClaimPolicy.Person> matches = c.policy.people().stream()
                .filter(person -> person.name().equalsIgnoreCase(input)).toList();
        if (matches.size() != 1) throw new IllegalArgumentException();
        return matches.getFirst().id();
    }

    /**
     * Looks the input up through the sharing service, which must give exactly one id. That id must
     * also be in the area's policy or member list.
     */
    private static String personId(ServerPlayer p, ClaimEntry c, String input) {
        List<String> matches = ClaimManager.get(p.level().getServer()).sharing().matchingPlayers(p, c, input);
        if (matches.size() != 1) throw new IllegalArgumentException();
        String id = matches.getFirst();
        // Rejects players who match the input but have no entry in this area, so group and person
        // actions only touch known people.
        if (c.policy.person(id) == null && c.members.stream().noneMatch(member -> member.id().equals(id)))
            throw new IllegalArgumentException();
        return id;
    }

    /**
     * Maps allow/true to "true" and deny/false to "false" and passes "inherit" through; any other
     * word is rejected.
     */
    public static String value(String input) {
        return switch (input) {
            case "allow", "true" -> "true";
            case "deny", "false" -> "false";
            case "inherit" -> "inherit";
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Returns candidates for the word being typed. The lists are not narrowed by the partial word
     * here, and admin-only lists are empty for non-admins.
     */
    public static List<String> suggestions(ServerPlayer p, String request) {
        // The -1 limit keeps the trailing empty string, so "area " splits into two parts and asks
        // for the word at index 1.
        String[] parts = request.split(" ", -1);
        int index = parts.length - 1;
        if (index == 0) return ROOTS;
        if (parts[0].equals("menu")) return List.of("auto", "vanilla", "mod");
        if (parts[0].equals("selection")) return List.of("pos1", "pos2", "add", "remove", "clear", "info");
        if (parts[0].equals("reservation")) return List.of("status", "cancel");
        if (parts[0].equals("rent")) return index == 1 ? List.of("status", "deposit", "recovery",
                "claims", "loader", "loaders")
                : List.of("status", "deposit");
        if (parts[0].equals("loader")) return index == 1 ? List.of("on", "off", "status", "rent")
                : parts[1].equals("rent") ? List.of("status", "deposit") : List.of("selection");
        if (Set.of("claim", "unclaim", "add", "remove").contains(parts[0])) return List.of("selection");
        if (parts[0].equals("confirm")) {
            ClaimOperations.Pending pending = ClaimOperations.pending(p);
            return pending == null ? List.of() : List.of(pending.token());
        }
        // Admin completions follow the admin grammar: rent takes type, verb, field and some
        // values, and config takes verb then keys. Other admin forms offer three words at index 3,
        // and beyond that fall through to the general list.
        if (parts[0].equals("admin")) {
            if (!ClaimManager.isAdmin(p)) return List.of();
            if (index == 1) return List.of("menu", "config", "rent", "rules", "rule", "permission", "reset");
            if (parts[1].equals("rent")) {
                if (index == 2) return List.of("claims", "loaders");
                if (index == 3) return List.of("status", "menu", "set");
                if (index == 4) return List.of("enabled", "payment", "item",
                        "cost", "interval", "grace", "recovery");
                if (index == 5 && parts[4].equals("enabled")) return List.of("true", "false");
                if (index == 5 && parts[4].equals("payment")) return List.of("FREE", "XP", "ITEM");
                return List.of();
            }
            if (parts[1].equals("config")) return index == 2
                    ? List.of("list", "get", "set")
                    : ClaimAdminConfig.settings().stream().map(ClaimAdminConfig.Setting::key).toList();
            // Index 3 of the rule and permission forms is the mode position.
            if (index == 3) return List.of("owner", "allow", "deny");
        }
        if (parts[0].equals("server")) return ClaimManager.isAdmin(p)
                ? List.of("claim", "unclaim", "loader", "list", "selection", "on", "off") : List.of();
        // Area targets include "list", "here" and the id of every area the player can manage.
        // Group ids are offered only when the named area resolves and is manageable.
        if (parts[0].equals("area")) {
            if (index == 1) {
                ArrayList<String> all = new ArrayList<>(List.of("list", "here"));
                areas(p, false, "").forEach(c -> all.add(c.area));
                return all;
            }
            if (index == 2) return List.of("info", "settings", "members", "name", "invite", "untrust",
                    "permission", "rule", "group", "person", "welcome", "reset");
            if (parts[2].equals("permission") && index == 3) return List.of("visitor", "member");
            if (parts[2].equals("welcome")) return List.of("info", "on", "off", "title", "subtitle", "text", "color",
                    "font");
            if (parts[2].equals("group") && index == 3) {
                ArrayList<String> all = new ArrayList<>(List.of("list", "create"));
                ClaimEntry c = resolveArea(p, parts[1]);
                if (c != null && ClaimManager.get(p.level().getServer()).mayManage(p, c))
                    c.policy.groups().forEach(group -> all.add(group.id()));
                return all;
            }
            if (parts[2].equals("person") && index == 3) return List.of("list", "add");
        }
        // Fallback for any position not covered above: value and keyword words, every permission,
        // rule and addon key, and the names of online players.
        ArrayList<String> all = new ArrayList<>(List.of("allow", "deny", "inherit", "member", "manager",
                "confirm", "list", "groups", "people", "permission", "rename", "delete", "add", "remove", "group"));
        for (ClaimPermission right : ClaimPermission.values()) all.add(right.key());
        for (ClaimRule rule : ClaimRule.values()) all.add(rule.key());
        for (ClaimAddonSetting addon : ClaimAddonRegistry.definitions()) all.add(addon.key());
        p.level().getServer().getPlayerList().getPlayers().forEach(player -> all.add(player.getGameProfile().name()));
        return all;
    }

    /**
     * Non-numeric text throws NumberFormatException and out-of-range values throw
     * IllegalArgumentException, so execute reports both with the same syntax message.
     */
    public static int integer(String input, int min, int max) {
        int value = Integer.parseInt(input);
        if (value < min || value > max) throw new IllegalArgumentException();
        return value;
    }

    /**
     * Enforces an exact argument count, and every handler relies on it before reading by index.
     */
    private static void exact(List<String> args, int size) {
        if (args.size() != size) throw new IllegalArgumentException();
    }

    /**
     * Drops the player's selection along with any pending operation and map quotes, so nothing
     * from the previous state can be confirmed afterwards.
     */
    public static void clear(ServerPlayer p) {
        SELECTIONS.remove(p);
        ClaimOperations.clear(p);
        ClaimMapQuotes.clear(p);
    }
}
