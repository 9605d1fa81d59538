/*
 * Runs rent for one rent type, either claims or chunk loaders, on the server. The tick method
 * builds up wall-clock time and moves the ledger clock forward in whole milliseconds once a second
 * has gathered. Owners then wait in a work queue that is drained in batches. Processing an owner
 * rebuilds its rented chunk set and removes its claims or loaders through the manager when the
 * ledger reports it expired. It then sends queued notices and debt warnings if the owner is
 * online. Public entry points call prepare first, so the ledger matches the current settings
 * before any account is read or changed.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.server.ClaimMessages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server lifecycle and player-facing state for one claim or loader rent type. */
public final class ClaimRent {
    private final MinecraftServer server;
    private final ClaimManager manager;
    private final ClaimSavedData data;
    private final ClaimRentType type;
    /**
     * Owner ids waiting to be processed. The queue is refilled with every ledger owner only when
     * it is empty, so one pass finishes before the next starts. It is cleared when rent turns off
     * or the ledger is reconfigured.
     */
    private final ArrayDeque<String> work = new ArrayDeque<>();
    /**
     * Holds, for each owner, the overdueAt value they were last warned about. A warning repeats
     * only when that value changes or the warning is forced. The entry is dropped once the owner's
     * debt is zero.
     */
    private final Map<String, Long> warned = new HashMap<>();
    /**
     * Together with pendingNanos, tracks wall-clock time that has not yet been applied to the
     * ledger clock.
     */
    private long lastNanos = System.nanoTime();
    private long pendingNanos;
    /**
     * Makes sure the tick on which rent becomes usable adds no elapsed time, so time spent
     * disabled is never billed.
     */
    private boolean wasEnabled;

    /**
     * Defaults to claim rent.
     */
    ClaimRent(MinecraftServer server, ClaimManager manager, ClaimSavedData data) {
        this(server, manager, data, ClaimRentType.CLAIMS);
    }

    ClaimRent(MinecraftServer server, ClaimManager manager, ClaimSavedData data, ClaimRentType type) {
        this.server = server;
        this.manager = manager;
        this.data = data;
        this.type = type;
    }

    private ClaimRentLedger ledger() { return data.rent(type); }

    private ClaimRentSettings settings() { return ClaimRentSettings.current(type); }

    /**
     * Loader rent needs both the loader-rent switch and chunk loading to be on, while claim rent
     * needs only its own switch.
     */
    public boolean enabled() {
        return type.loaders()
                ? TelreRenConfig.LOADER_RENT_ENABLED.get() && TelreRenConfig.CHUNK_LOADING.get()
                : TelreRenConfig.RENT_ENABLED.get();
    }

    private int count(String owner) {
        return type.loaders() ? data.loaderCount(owner) : data.count(owner);
    }

    /**
     * Loader statuses get a prefix, so "rent_overdue" becomes "loader_rent_overdue".
     */
    private String status(String claimStatus) {
        return type.loaders() ? "loader_" + claimStatus : claimStatus;
    }

    /**
     * Returns false when rent is off or the settings are not usable. When usable settings differ
     * from those the ledger was set up with, the ledger is reconfigured from the current owner
     * counts. Pending warnings and queued owners are then cleared, so warnings repeat and the next
     * pass starts fresh.
     */
    private boolean prepare() {
        if (!enabled()) return false;
        var settings = settings();
        boolean usable = settings.usable();
        if (usable && !ledger().configured(settings)) {
            ledger().configure(settings, type.loaders()
                    ? data.playerLoaderOwnerCounts()
                    : data.playerOwnerCounts());
            data.setDirty();
            warned.clear();
            work.clear();
        }
        return usable;
    }

    /** Advances rent time once at least a second has passed and processes up to 64 owners per tick. */
    public void tick() {
        long now = System.nanoTime();
        // The elapsed time is clamped at zero so a backwards nanoTime reading cannot subtract
        // time.
        long elapsed = Math.max(0L, now - lastNanos);
        lastNanos = now;
        // While rent is unusable, all bookkeeping is reset so nothing builds up.
        if (!prepare()) { wasEnabled = false; pendingNanos = 0L; work.clear(); return; }
        if (wasEnabled) pendingNanos += elapsed;
        wasEnabled = true;
        // Only claim rent expires reservations, at most 256 per tick. Each owner returned is sent
        // their pending notices.
        if (!type.loaders())
            for (String owner : ledger().events().expire(ledger().clock(), 256)) {
                data.setDirty();
                deliver(owner, null, false);
            }
        // The clock advances in whole milliseconds and the sub-millisecond remainder is kept. For
        // example, 1_500_400_000 ns advances 1500 ms and leaves 400_000 ns pending.
        if (pendingNanos >= 1_000_000_000L) {
            ledger().advance(pendingNanos / 1_000_000L);
            pendingNanos %= 1_000_000L;
            data.setDirty();
            if (work.isEmpty()) work.addAll(ledger().owners());
        }
        for (int i = 0; i < 64 && !work.isEmpty(); i++) process(work.removeFirst());
    }
    private void process(String owner) {
        process(owner, null, false);
    }

    /**
     * Used by the tick queue, snapshots and logins. Recipient and login are passed through so a
     * login can force notices and warnings to the joining player.
     */
    private void process(String owner, ServerPlayer recipient, boolean login) {
        update(owner);
        // Expiry acts only while the owner still has claims or loaders counted. It then zeroes the
        // ledger's chunk count and records how many the manager removed as a lost event.
        if (ledger().expired(owner) && count(owner) > 0) {
            int removed = type.loaders()
                    ? manager.expireLoaderRent(owner)
                    : manager.expireRent(owner);
            ledger().chunks(owner, 0);
            data.setDirty();
            ledger().events().lost(owner, removed);
        }
        deliver(owner, recipient, login);
        warn(owner, login, recipient);
    }

    /**
     * Rebuilds the owner's rented chunk keys from their claims: every claim for claim rent, only
     * force-loaded ones for loader rent. A billed event is recorded when the account had a due
     * time at or before the clock and the cost is positive. The data is marked dirty only if the
     * account actually changed.
     */
    private void update(String owner) {
        if (type.loaders()) manager.rent().changed(owner);
        var before = ledger().account(owner);
        ledger().chunks(owner, data.ownerClaims(owner).stream()
                .filter(claim -> !type.loaders() || claim.forceLoaded())
                .map(claim -> ClaimSavedData.key(claim.dimension, claim.x, claim.z))
                .collect(Collectors.toSet()));
        if (before.nextDue() > 0 && before.nextDue() <= ledger().clock()
                && settings().cost() > 0) ledger().events().billed(owner);
        if (!before.equals(ledger().account(owner))) data.setDirty();
    }

    /** Refreshes an owner's rent account after their claims change. */
    public void changed(String owner) {
        // The server owner is never charged rent.
        if (owner.equals(ClaimEntry.SERVER_OWNER_ID) || !prepare()) return;
        update(owner);
    }

    /** Checks whether an owner may claim more chunks. */
    public String claimStatus(ServerPlayer player, int additionalChunks) {
        // When rent is off or unusable, claiming is never blocked. Otherwise only an expired
        // account blocks it.
        if (!prepare()) return "ok";
        String owner = player.getStringUUID();
        update(owner);
        return ledger().expired(owner) ? status("rent_overdue") : "ok";
    }

    /** Takes payment from the player and credits it to their rent balance. */
    public String deposit(ServerPlayer player, int amount) {
        // A disabled type and unusable settings return different statuses.
        if (!enabled()) return status("rent_disabled");
        if (!prepare()) return status("rent_invalid");
        String owner = player.getStringUUID();
        update(owner);
        // The ledger check runs before any payment is taken, so a rejected amount costs the player
        // nothing.
        if (!ledger().canDeposit(owner, amount)) return "rent_amount";
        var payment = manager.safety()
                .takePayment(player, settings().payment(amount), 0, 1);
        String status = payment.status();
        // A failed payment takes the "xp" status to "rent_xp"; any other failure status is passed
        // through unchanged.
        if (!status.equals("ok")) return status.equals("xp") ? "rent_xp" : status;
        ledger().credit(owner, amount);
        data.completePayment(owner, payment.id());
        // After crediting, both the claim rent and loader rent of the manager are refreshed for
        // this owner.
        manager.rent().changed(owner);
        manager.loaderRent().changed(owner);
        data.setDirty();
        return "rent_deposited";
    }

    public ClaimRentSnapshotPayload snapshot(ServerPlayer player, int requestId, String status) {
        boolean usable = prepare();
        String owner = player.getStringUUID();
        // Processing the owner first may expire their claims and send messages before the numbers
        // are read.
        if (usable) process(owner);
        var account = ledger().account(owner);
        var settings = settings();
        return new ClaimRentSnapshotPayload(requestId, status, enabled(), settings.usable(),
                settings, account.balance(settings.currency()), account.debt(),
                count(owner), account.nextDue() == 0 ? -1 : seconds(account.nextDue() - ledger().clock()),
                account.overdueAt() < 0 ? -1
                        : seconds(account.overdueAt() + settings.graceMillis() - ledger().clock()), type);
    }

    /**
     * Rounds up and floors at zero. For example, 1000 ms gives 1, 1001 ms gives 2, and -5000 ms
     * gives 0.
     */
    private static long seconds(long millis) { return Math.max(0L, (millis + 999L) / 1_000L); }

    /**
     * When rent is unusable, the login still delivers any queued notices but skips the login text
     * and expiry processing.
     */
    public void login(ServerPlayer player) {
        if (prepare()) {
            ClaimMessages.send(player, Component.translatable(type.text("login")));
            process(player.getStringUUID(), player, true);
        } else deliver(player.getStringUUID(), player, true);
    }

    /** Returns the temporary reservation at one chunk, if any. */
    public ClaimRentEvents.Reservation reservationAt(String dimension, int x, int z) {
        // Reads data.rent() rather than this type's ledger.
        return data.rent().events().at(dimension, x, z, data.rent().clock());
    }

    /** Reserves an owner's expired claims until the recovery time ends. */
    void reserve(List<ClaimEntry> claims) {
        // A recovery time of zero turns reservations off. The account is read from the first
        // claim's owner and applies to every claim in the list.
        long duration = TelreRenConfig.RENT_RECOVERY.get() * 1000L;
        if (duration == 0 || claims.isEmpty()) return;
        var account = ledger().account(claims.getFirst().owner);
        // The reservation ends one recovery duration after the grace period ended, but never later
        // than now plus the duration. For example, with clock 10_000, grace ending at 8_000 and
        // duration 5_000, until is 13_000. With grace ending at 4_000, until is 9_000 and nothing
        // is reserved.
        long until = Math.min(ledger().clock(),
                account.overdueAt() + settings().graceMillis()) + duration;
        if (until <= ledger().clock()) return;
        for (var c : claims) ledger().events().reserve(c, until);
        data.setDirty();
    }

    /** Removes reservation state for a chunk that has left its protected owner. */
    void reclaimed(String dimension, int x, int z) {
        data.rent().events().reclaimed(dimension, x, z);
        data.setDirty();
    }

    public List<ClaimReservationPayload.Cell> reservations(
            String dimension, int x, int z, int radius, int limit) {
        // Each nearby reservation becomes a cell carrying its remaining seconds, rounded up.
        return ledger().events().nearby(dimension, x, z, radius,
                ledger().clock(), limit).stream().map(
                        r -> new ClaimReservationPayload.Cell(r.x(), r.z(),
                                r.name(), (int) seconds(r.until() - ledger().clock()), true)).toList();
    }
    /**
     * Returns before taking any events when the owner is offline, so their notices stay queued
     * until a later delivery.
     */
    private void deliver(String owner, ServerPlayer recipient, boolean login) {
        if (recipient == null) recipient = online(owner);
        if (recipient == null || recipient.connection == null) return;
        ClaimRentEvents events = ledger().events();
        var account = ledger().account(owner);
        if (events.takeDue(owner))
            ClaimMessages.send(recipient,
                    Component.translatable(type.text(account.debt() == 0 ? "due_paid" : "due_unpaid"),
                            account.debt(), account.balance(settings().currency())));
        int lost = events.takeLost(owner);
        int released = events.takeReleased(owner);
        var reserved = type.loaders() ? List.<ClaimRentEvents.Reservation>of() : events.owned(owner, ledger().clock());
        // For claim rent, the lost notice is held back while reservations remain or chunks were
        // released. The reserved or released message covers that case instead.
        if (lost > 0 && (type.loaders() || (reserved.isEmpty() && released == 0)))
            ClaimMessages.send(recipient,
                    Component.translatable(type.text("expired"), lost));
        if (released > 0)
            ClaimMessages.send(recipient,
                    Component.translatable(type.text("released"), released));
        if (!reserved.isEmpty() && (login || lost > 0)) {
            // The earliest reservation end is shown as the time left.
            long until = reserved.stream().mapToLong(ClaimRentEvents.Reservation::until).min()
                    .orElse(ledger().clock());
            ClaimMessages.send(recipient,
                    Component.translatable(type.text("reserved"),
                            reserved.size(), ClaimDuration.format(seconds(until - ledger().clock()))));
        }
        // The upcoming-payment reminder is sent only when the cost is positive, there is no debt
        // and the events ledger reports a reminder is due.
        if (enabled() && settings().cost() > 0 && account.debt() == 0
                && events.reminder(owner, account.nextDue(), ledger().clock(), login) > 0)
            ClaimMessages.send(recipient,
                    Component.translatable(type.text("upcoming"),
                            ClaimDuration.format(seconds(account.nextDue() - ledger().clock())),
                            account.balance(settings().currency())));
        // The take calls above consume events, so the data is always marked dirty.
        data.setDirty();
    }

    private void warn(String owner, boolean force) { warn(owner, force, null); }

    private void warn(String owner, boolean force, ServerPlayer recipient) {
        var account = ledger().account(owner);
        if (account.debt() == 0) { warned.remove(owner); return; }
        // Objects.equals compares the stored Long with the new value and treats a missing entry as
        // different, so the first warning is always sent.
        if (!force && Objects.equals(warned.get(owner), account.overdueAt())) return;
        if (recipient == null) recipient = online(owner);
        if (recipient == null || recipient.connection == null) return;
        warned.put(owner, account.overdueAt());
        // The expired wording is used once the owner has nothing counted and the account is
        // expired.
        MutableComponent message = Component.translatable(type.text(count(owner) == 0 && ledger().expired(owner)
                        ? "warning_expired" : "warning"), account.debt(),
                ClaimDuration.format(seconds(account.overdueAt() + settings().graceMillis() - ledger().clock())));
        ClaimMessages.send(recipient, message);
    }

    /**
     * Owner strings that are not UUIDs resolve to no player.
     */
    private ServerPlayer online(String owner) {
        try { return server.getPlayerList().getPlayer(UUID.fromString(owner)); }
        catch (IllegalArgumentException ex) { return null; }
    }

    /** Lists up to 64 of the player's current reservations. */
    public List<Component> recoveryStatus(ServerPlayer player) {
        var reservations = data.rent().events()
                .owned(player.getStringUUID(), data.rent().clock());
        ArrayList<Component> lines = new ArrayList<>();
        // The header shows the full reservation count, even when the list below is cut to 64
        // lines.
        lines.add(Component.translatable("better_claim.rent.recovery_status", reservations.size()));
        reservations.stream()
                .sorted(Comparator.comparing(ClaimRentEvents.Reservation::dimension)
                        .thenComparingInt(ClaimRentEvents.Reservation::z)
                        .thenComparingInt(ClaimRentEvents.Reservation::x))
                .limit(64)
                .forEach(r -> lines.add(Component.translatable("better_claim.rent.recovery_chunk",
                        r.dimension(), r.x(), r.z(),
                        ClaimDuration.format(seconds(r.until() - data.rent().clock())))));
        return lines;
    }
}
