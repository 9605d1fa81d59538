package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Rent accounts of one rent type. The clock counts milliseconds of running, rent-enabled server time; invoices fall
 * due once per interval and bill each chunk held for at least a full interval. Balances per currency are shared
 * with the other rent type's ledger; unpaid invoices become debt, and rent expires once debt outlives the grace time.
 */
final class ClaimRentLedger {
    /** A snapshot: nextDue 0 when nothing is scheduled, overdueAt -1 when no invoice is unpaid. */
    record Account(Map<String, Long> balances, long debt, long nextDue, long overdueAt) {
        long balance(String currency) { return balances.getOrDefault(currency, 0L); }
    }

    static final class State {
        long debt;
        long nextDue;
        long overdueAt;
        /** Billed chunk key -> clock time it was first billed from. */
        final Map<String, Long> chunks;

        State(long debt, long nextDue, long overdueAt, Map<String, Long> chunks) {
            this.debt = debt;
            this.nextDue = nextDue;
            this.overdueAt = overdueAt;
            this.chunks = new HashMap<>(chunks);
        }
    }

    private static final Codec<State> STATE_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.optionalFieldOf("debt", 0L).forGetter(s -> s.debt),
            Codec.LONG.optionalFieldOf("next_due", 0L).forGetter(s -> s.nextDue),
            Codec.LONG.optionalFieldOf("overdue_at", -1L).forGetter(s -> s.overdueAt),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("chunks", Map.of()).forGetter(s -> s.chunks)
    ).apply(i, State::new));

    static final Codec<ClaimRentLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            ClaimRentSettings.CODEC.optionalFieldOf("settings").forGetter(l -> Optional.ofNullable(l.settings)),
            Codec.LONG.optionalFieldOf("clock", 0L).forGetter(l -> l.clock),
            Codec.unboundedMap(Codec.STRING, STATE_CODEC).optionalFieldOf("accounts", Map.of())
                    .forGetter(l -> l.accounts),
            ClaimRentEvents.CODEC.optionalFieldOf("events").forGetter(l -> Optional.of(l.events))
    ).apply(i, (settings, clock, accounts, events) -> new ClaimRentLedger(settings.orElse(null), clock,
            accounts, events.orElseGet(ClaimRentEvents::new))));

    /** Owner -> currency -> balance, the same map in both ledgers (set by ClaimSavedData). */
    Map<String, Map<String, Long>> wallet = new HashMap<>();
    private ClaimRentSettings settings;
    private long clock;
    private final Map<String, State> accounts = new HashMap<>();
    private final ClaimRentEvents events;

    ClaimRentLedger() {
        this(null, 0L, Map.of(), new ClaimRentEvents());
    }

    private ClaimRentLedger(ClaimRentSettings settings, long clock, Map<String, State> accounts,
                            ClaimRentEvents events) {
        this.settings = settings;
        this.clock = clock;
        this.accounts.putAll(accounts);
        this.events = events;
    }

    ClaimRentEvents events() { return events; }

    long clock() { return clock; }

    void advance(long millis) { clock += millis; }

    boolean configured(ClaimRentSettings current) { return current.equals(settings); }

    /**
     * Applies new settings: balances and debts are kept, no invoice waits longer than the new interval, and every
     * owner holding chunks gets an account.
     */
    void configure(ClaimRentSettings current, Map<String, Integer> ownerCounts) {
        settings = current;
        long latest = clock + current.intervalMillis();
        for (State s : accounts.values()) if (s.nextDue > latest) s.nextDue = latest;
        ownerCounts.forEach((owner, count) -> {
            if (count > 0) track(owner);
        });
    }

    /** Opens an account for a player who gained chunks, also while rent is off, so that billing will find them. */
    State track(String owner) {
        return accounts.computeIfAbsent(owner, o -> new State(0L, 0L, -1L, Map.of()));
    }

    Collection<String> owners() { return List.copyOf(accounts.keySet()); }

    Account account(String owner) {
        State s = accounts.get(owner);
        Map<String, Long> balances = Map.copyOf(wallet.getOrDefault(owner, Map.of()));
        return s == null ? new Account(balances, 0L, 0L, -1L) : new Account(balances, s.debt, s.nextDue, s.overdueAt);
    }

    boolean expired(String owner) {
        State s = accounts.get(owner);
        return s != null && settings != null && s.debt > 0 && clock >= s.overdueAt + settings.graceMillis();
    }

    /** Bills the invoices due up to now, pays debt from the balance and records the chunks billed from now on. */
    void chunks(String owner, Set<String> keys) {
        State s = track(owner);
        long interval = settings.intervalMillis();
        for (; s.nextDue > 0 && s.nextDue <= clock; s.nextDue += interval) {
            long due = s.nextDue;
            long billed = s.chunks.values().stream().filter(since -> since <= due - interval).count();
            s.debt += billed * settings.cost();
            pay(owner, s, due);
        }
        pay(owner, s, clock);
        s.chunks.keySet().retainAll(keys);
        for (String key : keys) s.chunks.putIfAbsent(key, clock);
        if (s.chunks.isEmpty()) s.nextDue = 0L;
        else if (s.nextDue == 0L) s.nextDue = clock + interval;
        if (s.chunks.isEmpty() && s.debt == 0) accounts.remove(owner);
    }

    /** Drops the billed chunks of an owner whose rent expired (count 0); the debt stays. */
    void chunks(String owner, int count) {
        if (count == 0) chunks(owner, Set.of());
    }

    private void pay(String owner, State s, long due) {
        Map<String, Long> purse = wallet.get(owner);
        long balance = purse == null ? 0L : purse.getOrDefault(settings.currency(), 0L);
        long paid = Math.min(balance, s.debt);
        if (paid > 0) {
            purse.put(settings.currency(), balance - paid);
            s.debt -= paid;
        }
        if (s.debt == 0) s.overdueAt = -1L;
        else if (s.overdueAt < 0) s.overdueAt = due;
    }

    boolean canDeposit(String owner, int amount) {
        return amount > 0 && account(owner).balance(settings.currency()) + amount <= Integer.MAX_VALUE;
    }

    void credit(String owner, int amount) {
        wallet.computeIfAbsent(owner, o -> new HashMap<>()).merge(settings.currency(), (long) amount, Long::sum);
    }
}
