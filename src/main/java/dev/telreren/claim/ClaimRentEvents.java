/*
 * Keeps lapsed claims protected for their former owner, as per-dimension reservations that last
 * until a ledger clock time. Also holds per-owner notice state (billed flag, chunks lost,
 * reservations released, last reminded invoice) that is read and cleared once. Reservations are
 * keyed by packed chunk position within each dimension, so a chunk holds at most one and a newer
 * put replaces it. Callers pass the ledger clock into every query, and nextExpiry lets most expire
 * calls return at once. CODEC flattens reservations to a list and rebuilds the cells on load.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.world.level.ChunkPos;

/** Rent notices waiting for their owner, and recovery reservations of chunks lost to unpaid rent. */
public final class ClaimRentEvents {
    /**
     * One hour in milliseconds: the window before an invoice falls due in which a non-login
     * reminder may fire.
     */
    private static final long REMINDER_MILLIS = 3_600_000L;
    /**
     * Sorts by z and then x, so nearby results read row by row like a map.
     */
    private static final Comparator<Reservation> MAP_ORDER =
            Comparator.comparingInt(Reservation::z).thenComparingInt(Reservation::x);

    /** A chunk kept protected for its former owner until the ledger clock reaches {@code until}. */
    public record Reservation(ClaimEntry protection, long until) {
        public String dimension() { return protection.dimension; }
        public int x() { return protection.x; }
        public int z() { return protection.z; }
        public String owner() { return protection.owner; }
        public String name() { return protection.ownerName; }
    }

    private static final Codec<Reservation> RESERVATION_CODEC = RecordCodecBuilder.create(i -> i.group(
            ClaimSavedData.Stored.CLAIM.fieldOf("protection").forGetter(Reservation::protection),
            Codec.LONG.fieldOf("until").forGetter(Reservation::until)
    ).apply(i, Reservation::new));

    static final Codec<ClaimRentEvents> CODEC = RecordCodecBuilder.create(i -> i.group(
            RESERVATION_CODEC.listOf().optionalFieldOf("reservations", List.of())
                    .forGetter(e -> e.all().toList()),
            Codec.STRING.listOf().optionalFieldOf("billed", List.of()).forGetter(e -> List.copyOf(e.billed)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("lost", Map.of()).forGetter(e -> e.lost),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("released", Map.of())
                    .forGetter(e -> e.released),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("reminded", Map.of())
                    .forGetter(e -> e.reminded)
    ).apply(i, ClaimRentEvents::new));

    /**
     * Dimension, then packed chunk position, then reservation.
     */
    private final Map<String, Long2ObjectMap<Reservation>> cells = new HashMap<>();
    private final Set<String> billed;
    private final Map<String, Integer> lost;
    private final Map<String, Integer> released;
    private final Map<String, Long> reminded;
    /**
     * Never later than the earliest until of any held reservation: put lowers it, reclaimed leaves
     * it, and expire recomputes it. Long.MAX_VALUE when empty.
     */
    private long nextExpiry = Long.MAX_VALUE;

    ClaimRentEvents() {
        this(List.of(), List.of(), Map.of(), Map.of(), Map.of());
    }

    private ClaimRentEvents(List<Reservation> reservations, List<String> billed, Map<String, Integer> lost,
                            Map<String, Integer> released, Map<String, Long> reminded) {
        // Runs before the other fields are assigned, which works because put touches only cells
        // and nextExpiry, both set in their declarations.
        for (Reservation r : reservations) put(r);
        this.billed = new HashSet<>(billed);
        this.lost = new HashMap<>(lost);
        this.released = new HashMap<>(released);
        this.reminded = new HashMap<>(reminded);
    }

    /**
     * Replaces any reservation already at that chunk. nextExpiry only moves earlier here, even
     * when the replaced one ran later.
     */
    private void put(Reservation r) {
        cells.computeIfAbsent(r.dimension(), d -> new Long2ObjectOpenHashMap<>())
                .put(ChunkPos.pack(r.x(), r.z()), r);
        nextExpiry = Math.min(nextExpiry, r.until());
    }

    private Stream<Reservation> all() {
        return cells.values().stream().flatMap(m -> m.values().stream());
    }

    /** A new live claim at (x, z) with the template's owner, area and protection settings. */
    public static ClaimEntry copyProtection(ClaimEntry template, int x, int z) {
        // The constructor copies members and addonSettings, so those are the copy's own.
        // welcomeStyle and policy are set afterwards because the constructor does not take them,
        // and policy is the template's object.
        ClaimEntry copy = new ClaimEntry(template.dimension, x, z, template.owner, template.ownerName, template.name,
                template.visitorRights, template.memberRights, template.area, template.members,
                template.addonSettings, template.entryTitleEnabled, template.entryTitle, template.entrySubtitle);
        copy.welcomeStyle = template.welcomeStyle;
        copy.policy = template.policy;
        return copy;
    }

    /**
     * A reservation at or past its until counts as gone before expire removes it: until 5000 is
     * found at clock 4999 but not at 5000.
     */
    Reservation at(String dimension, int x, int z, long clock) {
        Long2ObjectMap<Reservation> chunks = cells.get(dimension);
        Reservation r = chunks == null ? null : chunks.get(ChunkPos.pack(x, z));
        return r != null && r.until() > clock ? r : null;
    }

    /** Keeps an expiring claim protected for its owner until the given clock time. */
    void reserve(ClaimEntry claim, long until) {
        // Stores a copy, so later edits to the live claim reach the reservation only through
        // syncProtection.
        put(new Reservation(copyProtection(claim, claim.x, claim.z), until));
    }

    void reclaimed(String dimension, int x, int z) {
        Long2ObjectMap<Reservation> chunks = cells.get(dimension);
        if (chunks != null) chunks.remove(ChunkPos.pack(x, z));
    }

    /**
     * Square window around (x, z). With radius 2 around (0, 0), x and z from -2 to 2 qualify. The
     * long casts keep the subtraction from overflowing near the int limits.
     */
    List<Reservation> nearby(String dimension, int x, int z, int radius, long clock, int limit) {
        Long2ObjectMap<Reservation> chunks = cells.get(dimension);
        if (chunks == null || limit <= 0) return List.of();
        return chunks.values().stream().filter(r -> r.until() > clock
                        && Math.abs((long) r.x() - x) <= radius && Math.abs((long) r.z() - z) <= radius)
                .sorted(MAP_ORDER).limit(limit).toList();
    }

    List<Reservation> owned(String owner, long clock) {
        return all().filter(r -> r.until() > clock && r.owner().equals(owner)).toList();
    }

    /**
     * Matches on owner, area id and dimension, not on position.
     */
    List<Reservation> areaReservations(ClaimEntry area, long clock) {
        return all().filter(r -> r.until() > clock && sameArea(r.protection(), area)).toList();
    }

    private static boolean sameArea(ClaimEntry a, ClaimEntry b) {
        return a.owner.equals(b.owner) && a.area.equals(b.area) && a.dimension.equals(b.dimension);
    }

    /**
     * Edits the stored protection in place; its map key is unchanged because the position stays
     * the same.
     */
    void reassignArea(Reservation reservation, String area) {
        reservation.protection().area = area;
    }

    /**
     * Gathers what copyProtection carries besides dimension, position, owner and area, so equal
     * lists mean a fresh copy would change nothing.
     */
    private static List<Object> protection(ClaimEntry c) {
        return List.of(c.ownerName, c.name, c.visitorRights, c.memberRights, List.copyOf(c.members),
                Map.copyOf(c.addonSettings), c.entryTitleEnabled, c.entryTitle, c.entrySubtitle, c.welcomeStyle,
                c.policy);
    }

    /** Copies the live area's protection settings into its reservations; true when any of them changed. */
    boolean syncProtection(ClaimEntry area) {
        // Built lazily, only once a reservation of the same area turns up.
        List<Object> current = null;
        boolean changed = false;
        // Walks a snapshot, because put replaces values in the maps being walked.
        for (Reservation r : all().toList()) {
            ClaimEntry p = r.protection();
            // Skips the live entry by identity, in case it is itself stored.
            if (p == area || !sameArea(p, area)) continue;
            if (current == null) current = protection(area);
            if (current.equals(protection(p))) continue;
            // Fresh copy at the reservation's own position, keeping its until.
            put(new Reservation(copyProtection(area, p.x, p.z), r.until()));
            changed = true;
        }
        return changed;
    }

    /** Releases up to {@code limit} reservations that ran out and returns their owners. */
    Iterable<String> expire(long clock, int limit) {
        // Nothing can have run out yet, so the full scan is skipped.
        if (clock < nextExpiry) return List.of();
        Set<String> owners = new LinkedHashSet<>();
        long next = Long.MAX_VALUE;
        int removed = 0;
        for (Long2ObjectMap<Reservation> chunks : cells.values()) {
            for (var iterator = chunks.values().iterator(); iterator.hasNext(); ) {
                Reservation r = iterator.next();
                // Once limit removals are done, the other expired ones stay and pull next to at or
                // below the clock. For example, with limit 1, until values 100 and 200, and clock
                // 300, one goes now and the next call removes the other.
                if (r.until() > clock || removed >= limit) {
                    next = Math.min(next, r.until());
                    continue;
                }
                iterator.remove();
                removed++;
                // Counted per owner until takeReleased reads and clears it.
                released.merge(r.owner(), 1, Integer::sum);
                owners.add(r.owner());
            }
        }
        nextExpiry = next;
        return owners;
    }

    void lost(String owner, int count) {
        // Zero or negative counts are ignored.
        if (count > 0) lost.merge(owner, count, Integer::sum);
    }

    void billed(String owner) { billed.add(owner); }

    /**
     * Reads and clears the flag, so each billed notice is reported once.
     */
    boolean takeDue(String owner) { return billed.remove(owner); }

    int takeLost(String owner) {
        Integer count = lost.remove(owner);
        return count == null ? 0 : count;
    }

    int takeReleased(String owner) {
        Integer count = released.remove(owner);
        return count == null ? 0 : count;
    }

    /** 1 when the owner should hear of the next invoice: at login, or once per invoice in its last hour. */
    int reminder(String owner, long nextDue, long clock, boolean login) {
        // The result is 0 once the invoice is due. At login a reminder is always given; otherwise
        // only in the last hour and once per nextDue. For example, with nextDue 10,000,000 and
        // clock 7,000,000, 3,000,000 ms remain, so the result is 1 and nextDue is recorded; a
        // later call at 8,000,000 returns 0.
        if (nextDue <= clock || !login && (nextDue - clock > REMINDER_MILLIS
                || reminded.getOrDefault(owner, 0L) == nextDue)) return 0;
        reminded.put(owner, nextDue);
        return 1;
    }
}
