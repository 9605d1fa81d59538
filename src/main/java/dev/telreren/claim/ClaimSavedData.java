/*
 * Holds a world's claims as saved data, serialised through CODEC and rebuilt into in-memory
 * indices when loaded. The constructor copies stored receipts and balances into mutable maps and
 * gives both rent ledgers that one wallet map. It then fills the chunk index, gives area ids to
 * claims saved without one, and only then indexes each claim by key, owner, area and loader state.
 * addClaim, removeClaim, reassignArea and setForceLoaded keep those indices in step, so a claim's
 * dimension, owner or area must change only through them. addClaim, removeClaim and reassignArea
 * do not call setDirty themselves.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Everything a world keeps about claims: claims and their indices, receipts, server rules, map id and rent. */
final class ClaimSavedData extends SavedData {
    /** Codecs of stored claims, apart from ClaimSavedData so that the rent classes can use them during its set-up. */
    static final class Stored {
        /**
         * Stored as one nested welcome object. Each field has its own default, so a partial object
         * still decodes.
         */
        private record Welcome(boolean enabled, String title, String subtitle, ClaimWelcomeStyle style) {}

        private static final Codec<Welcome> WELCOME = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", false).forGetter(Welcome::enabled),
                Codec.STRING.optionalFieldOf("title", "").forGetter(Welcome::title),
                Codec.STRING.optionalFieldOf("subtitle", "").forGetter(Welcome::subtitle),
                ClaimWelcomeStyle.CODEC.optionalFieldOf("style", ClaimWelcomeStyle.DEFAULT).forGetter(Welcome::style)
        ).apply(i, Welcome::new));

        /** Fields added after the first layout are optional; a claim without an area id gets one on load. */
        static final Codec<ClaimEntry> CLAIM = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(c -> c.dimension),
                Codec.INT.fieldOf("x").forGetter(c -> c.x),
                Codec.INT.fieldOf("z").forGetter(c -> c.z),
                Codec.STRING.fieldOf("owner").forGetter(c -> c.owner),
                Codec.STRING.optionalFieldOf("owner_name", "").forGetter(c -> c.ownerName),
                Codec.STRING.optionalFieldOf("name", "").forGetter(c -> c.name),
                Codec.INT.optionalFieldOf("visitor_rights", 0).forGetter(c -> c.visitorRights),
                Codec.INT.optionalFieldOf("member_rights", ClaimPermission.defaultMemberRights())
                        .forGetter(c -> c.memberRights),
                Codec.STRING.optionalFieldOf("area", "").forGetter(c -> c.area),
                ClaimEntry.Member.CODEC.listOf().optionalFieldOf("members", List.of()).forGetter(c -> c.members),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("addons", Map.of())
                        .forGetter(c -> c.addonSettings),
                WELCOME.optionalFieldOf("welcome", new Welcome(false, "", "", ClaimWelcomeStyle.DEFAULT))
                        .forGetter(c -> new Welcome(c.entryTitleEnabled, c.entryTitle, c.entrySubtitle,
                                c.welcomeStyle)),
                ClaimPolicy.CODEC.optionalFieldOf("policy", ClaimPolicy.EMPTY).forGetter(c -> c.policy),
                Codec.BOOL.optionalFieldOf("loader", false).forGetter(c -> c.forceLoaded)
        ).apply(i, (dimension, x, z, owner, ownerName, name, visitorRights, memberRights, area, members,
                    addons, welcome, policy, loader) -> {
            // ClaimEntry's constructor takes no style, policy or loader flag, so those three are
            // set on the built entry before it is returned.
            ClaimEntry c = new ClaimEntry(dimension, x, z, owner, ownerName, name, visitorRights, memberRights,
                    area, members, addons, welcome.enabled(), welcome.title(), welcome.subtitle());
            c.welcomeStyle = welcome.style();
            c.policy = policy;
            c.forceLoaded = loader;
            return c;
        }));
    }

    /**
     * A malformed map id becomes a DataResult error rather than an exception, so the failure is
     * reported through the codec's result.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
        try { return DataResult.success(UUID.fromString(value)); }
        catch (IllegalArgumentException ex) { return DataResult.error(() -> "Invalid map id: " + value); }
    }, UUID::toString);

    /**
     * Receipts are written as a list and read back into a LinkedHashSet. Duplicates in a save
     * collapse and the first-seen order is kept.
     */
    private static final Codec<Set<String>> RECEIPTS =
            Codec.STRING.listOf().xmap(ids -> new LinkedHashSet<>(ids), List::copyOf);

    /**
     * Encoding always writes map_id, rent and loader_rent, because the getters wrap present
     * values. The optional fields only matter for saves that lack them; the constructor then makes
     * a random map id and fresh ledgers. Claims are written in the order of the claims map.
     */
    static final Codec<ClaimSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Stored.CLAIM.listOf().fieldOf("claims").forGetter(d -> List.copyOf(d.claims.values())),
            ClaimServerRules.CODEC.optionalFieldOf("server_rules", ClaimServerRules.EMPTY)
                    .forGetter(d -> d.serverRules),
            UUID_CODEC.optionalFieldOf("map_id").forGetter(d -> Optional.of(d.mapId)),
            Codec.unboundedMap(Codec.STRING, RECEIPTS).optionalFieldOf("completed_payments", Map.of())
                    .forGetter(d -> d.payments),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.LONG))
                    .optionalFieldOf("balances", Map.of()).forGetter(d -> d.wallet),
            ClaimRentLedger.CODEC.optionalFieldOf("rent").forGetter(d -> Optional.of(d.rent)),
            ClaimRentLedger.CODEC.optionalFieldOf("loader_rent").forGetter(d -> Optional.of(d.loaderRent))
    ).apply(i, ClaimSavedData::new));

    /**
     * A world without this data starts from the no-argument constructor, which creates an empty
     * set of claims.
     */
    static final SavedDataType<ClaimSavedData> TYPE =
            new SavedDataType<>("better_claim/claims", ClaimSavedData::new, CODEC);

    /**
     * Claims keyed by key(dimension, x, z). The insertion order of this map is the order in which
     * claims are saved.
     */
    private final Map<String, ClaimEntry> claims = new LinkedHashMap<>();
    /**
     * Per dimension, claims by packed chunk position. at and nearby read only this index.
     */
    private final Map<String, Long2ObjectMap<ClaimEntry>> chunks = new HashMap<>();
    /**
     * Owner id to owned claims. An owner's entry is removed when its set empties, so count returns
     * 0 for it.
     */
    private final Map<String, Set<ClaimEntry>> owners = new HashMap<>();
    /**
     * Area key to the area's claims in the order they were added. Empty lists are removed, so
     * getFirst in areaRepresentative and areaRepresentatives always meets a non-empty list.
     */
    private final Map<String, List<ClaimEntry>> areas = new LinkedHashMap<>();
    private final Set<ClaimEntry> loaders = new LinkedHashSet<>();
    /**
     * Force-loaded claims per owner. The merge functions drop an entry when it would reach zero,
     * so a missing owner means zero.
     */
    private final Map<String, Integer> loaderCounts = new HashMap<>();
    private final Map<String, Set<String>> payments = new HashMap<>();
    /**
     * Owner id to balances. The same map object is handed to both ledgers, so their changes are
     * what gets saved under balances.
     */
    private final Map<String, Map<String, Long>> wallet = new HashMap<>();
    private ClaimServerRules serverRules;
    private final UUID mapId;
    private final ClaimRentLedger rent;
    private final ClaimRentLedger loaderRent;

    ClaimSavedData() {
        this(List.of(), ClaimServerRules.EMPTY, Optional.empty(), Map.of(), Map.of(), Optional.empty(),
                Optional.empty());
    }

    private ClaimSavedData(List<ClaimEntry> stored, ClaimServerRules serverRules, Optional<UUID> mapId,
                           Map<String, Set<String>> payments, Map<String, Map<String, Long>> wallet,
                           Optional<ClaimRentLedger> rent, Optional<ClaimRentLedger> loaderRent) {
        this.serverRules = serverRules;
        // Here a new world, or a save without map_id, gets a random id. Since encoding always
        // writes the id, later loads keep it.
        this.mapId = mapId.orElseGet(UUID::randomUUID);
        payments.forEach((owner, ids) -> this.payments.put(owner, new LinkedHashSet<>(ids)));
        wallet.forEach((owner, balances) -> this.wallet.put(owner, new HashMap<>(balances)));
        this.rent = rent.orElseGet(ClaimRentLedger::new);
        this.loaderRent = loaderRent.orElseGet(ClaimRentLedger::new);
        // Both ledgers are pointed at this object's wallet, so they and the balances field work on
        // one map.
        this.rent.wallet = this.wallet;
        this.loaderRent.wallet = this.wallet;
        // The chunk index must be complete before joinArea runs, because joinArea finds neighbours
        // through at().
        for (ClaimEntry c : stored) chunks.computeIfAbsent(c.dimension, d -> new Long2ObjectOpenHashMap<>())
                .put(ChunkPos.pack(c.x, c.z), c);
        // A claim that an earlier joinArea already reached has a non-empty area by now and is
        // skipped. As a result, each group of touching area-less claims gets a single id.
        for (ClaimEntry c : stored) if (c.area.isEmpty()) joinArea(c);
        // index runs last so that areas are keyed by their final ids. It puts each claim into
        // chunks again, which only overwrites the same entry.
        for (ClaimEntry c : stored) index(c);
    }

    // A claim saved before areas existed starts an area with the same owner's area-less claims it touches.
    private void joinArea(ClaimEntry start) {
        // Breadth-first fill from start over the four side neighbours in the same dimension. A
        // neighbour joins only if it is claimed, still has no area and has the same owner. Setting
        // its area before queueing it keeps it from being visited twice. Example: area-less claims
        // of one owner at (0,0), (1,0) and (3,0) give (0,0) and (1,0) one id, while (3,0) gets its
        // own.
        start.area = UUID.randomUUID().toString();
        ArrayDeque<ClaimEntry> frontier = new ArrayDeque<>(List.of(start));
        while (!frontier.isEmpty()) {
            ClaimEntry c = frontier.poll();
            for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                ClaimEntry next = at(c.dimension, c.x + offset[0], c.z + offset[1]);
                if (next == null || !next.area.isEmpty() || !next.owner.equals(start.owner)) continue;
                next.area = start.area;
                frontier.add(next);
            }
        }
    }

    /**
     * Example: dimension minecraft:overworld with x 3 and z -2 gives minecraft:overworld:3:-2.
     */
    static String key(String dimension, int x, int z) {
        return dimension + ':' + x + ':' + z;
    }

    /**
     * Dimension, owner and area id separated by spaces. areaRepresentative builds the same string
     * by hand, so both must change together.
     */
    private static String areaKey(ClaimEntry c) {
        return c.dimension + ' ' + c.owner + ' ' + c.area;
    }

    /**
     * Using the result of loaders.add keeps a claim indexed twice from being counted twice. Server
     * claims are indexed like any other but are not tracked by either ledger. Loader rent tracks
     * only the owners of force-loaded claims.
     */
    private void index(ClaimEntry c) {
        claims.put(key(c.dimension, c.x, c.z), c);
        chunks.computeIfAbsent(c.dimension, d -> new Long2ObjectOpenHashMap<>()).put(ChunkPos.pack(c.x, c.z), c);
        owners.computeIfAbsent(c.owner, o -> new LinkedHashSet<>()).add(c);
        areas.computeIfAbsent(areaKey(c), a -> new ArrayList<>()).add(c);
        if (c.forceLoaded && loaders.add(c)) loaderCounts.merge(c.owner, 1, Integer::sum);
        if (c.isServerClaim()) return;
        rent.track(c.owner);
        if (c.forceLoaded) loaderRent.track(c.owner);
    }

    /**
     * Returns null for a dimension without claims or for an unclaimed chunk.
     */
    ClaimEntry at(String dimension, int x, int z) {
        Long2ObjectMap<ClaimEntry> dimensionChunks = chunks.get(dimension);
        return dimensionChunks == null ? null : dimensionChunks.get(ChunkPos.pack(x, z));
    }

    /** Claims in the square of the given radius, row by row. */
    List<ClaimEntry> nearby(String dimension, int x, int z, int radius) {
        List<ClaimEntry> found = new ArrayList<>();
        if (!chunks.containsKey(dimension)) return found;
        // Bounds are computed as longs and clamped to the int range, so x ± radius cannot overflow
        // and the counter cannot wrap. A negative radius finds nothing. Example: radius 1 around
        // (0,0) visits 9 chunks, starting with the z = -1 row, and runs x from -1 to 1 in each
        // row.
        for (long cz = Math.max(Integer.MIN_VALUE, (long) z - radius);
             cz <= Math.min(Integer.MAX_VALUE, (long) z + radius); cz++)
            for (long cx = Math.max(Integer.MIN_VALUE, (long) x - radius);
                 cx <= Math.min(Integer.MAX_VALUE, (long) x + radius); cx++) {
                ClaimEntry c = at(dimension, (int) cx, (int) cz);
                if (c != null) found.add(c);
            }
        return found;
    }

    Map<String, ClaimEntry> claims() { return claims; }

    void addClaim(ClaimEntry claim) { index(claim); }

    /**
     * Precondition: the claim is indexed under its current dimension, owner and area. The lookups
     * here and in remove would otherwise return null and throw.
     */
    void removeClaim(ClaimEntry claim) {
        claims.remove(key(claim.dimension, claim.x, claim.z));
        chunks.get(claim.dimension).remove(ChunkPos.pack(claim.x, claim.z));
        remove(owners, claim.owner, claim);
        remove(areas, areaKey(claim), claim);
        // Merging -1 into a count of 1 removes the owner's entry instead of storing 0.
        if (loaders.remove(claim)) loaderCounts.merge(claim.owner, -1, (a, b) -> a + b == 0 ? null : a + b);
    }

    /**
     * Drops the map key once its collection is empty, so that an absent key keeps meaning none.
     */
    private static void remove(Map<String, ? extends Collection<ClaimEntry>> index, String key, ClaimEntry claim) {
        Collection<ClaimEntry> entries = index.get(key);
        entries.remove(claim);
        if (entries.isEmpty()) index.remove(key);
    }

    /**
     * The claim must leave its old list before claim.area changes, since areaKey reads that field.
     * It is then added at the end of the new area's list, so it becomes the representative only if
     * that list was empty.
     */
    void reassignArea(ClaimEntry claim, String area) {
        remove(areas, areaKey(claim), claim);
        claim.area = area;
        areas.computeIfAbsent(areaKey(claim), a -> new ArrayList<>()).add(claim);
    }

    /** The live claims of the entry's area; the entry itself may be a reservation's copy. */
    List<ClaimEntry> areaClaims(ClaimEntry area) {
        // The lookup uses only dimension, owner and area, so any copy carrying those fields finds
        // the live list. The result is an immutable snapshot.
        return List.copyOf(areas.getOrDefault(areaKey(area), List.of()));
    }

    ClaimEntry areaRepresentative(String dimension, String owner, String area) {
        List<ClaimEntry> entries = areas.get(dimension + ' ' + owner + ' ' + area);
        // The first claim added to the area stands for it. Returns null when no such area is
        // indexed.
        return entries == null ? null : entries.getFirst();
    }

    Stream<ClaimEntry> areaRepresentatives() {
        // The outer collection is copied first, so areas added or removed while the stream is
        // consumed do not disturb iteration.
        return List.copyOf(areas.values()).stream().map(List::getFirst);
    }

    int areaSize(ClaimEntry claim) {
        return areas.getOrDefault(areaKey(claim), List.of()).size();
    }

    int count(String owner) {
        Set<ClaimEntry> owned = owners.get(owner);
        return owned == null ? 0 : owned.size();
    }

    int count(String dimension, String owner) {
        // Scans every claim of the owner, so the cost grows with the number of claims the owner
        // has.
        return (int) ownerClaims(owner).stream().filter(c -> c.dimension.equals(dimension)).count();
    }

    Collection<ClaimEntry> ownerClaims(String owner) {
        return List.copyOf(owners.getOrDefault(owner, Set.of()));
    }

    Collection<ClaimEntry> loaders() { return List.copyOf(loaders); }

    int loaderCount(String owner) { return loaderCounts.getOrDefault(owner, 0); }

    void setForceLoaded(ClaimEntry claim, boolean loaded) {
        claim.forceLoaded = loaded;
        boolean changed = loaded ? loaders.add(claim) : loaders.remove(claim);
        // Only an actual change to the set moves the count, so repeating a call with the same
        // value leaves the count alone.
        if (changed) loaderCounts.merge(claim.owner, loaded ? 1 : -1, (a, b) -> a + b == 0 ? null : a + b);
        if (loaded && !claim.isServerClaim()) loaderRent.track(claim.owner);
        setDirty();
    }

    Map<String, Integer> playerOwnerCounts() {
        Map<String, Integer> counts = new HashMap<>();
        owners.forEach((owner, owned) -> counts.put(owner, owned.size()));
        // Server claims are counted in owners but are left out of this result.
        counts.remove(ClaimEntry.SERVER_OWNER_ID);
        return counts;
    }

    Map<String, Integer> playerLoaderOwnerCounts() {
        Map<String, Integer> counts = new HashMap<>(loaderCounts);
        counts.remove(ClaimEntry.SERVER_OWNER_ID);
        return counts;
    }

    ClaimRentLedger rent() { return rent; }

    /**
     * CLAIMS maps to rent and LOADERS to loaderRent.
     */
    ClaimRentLedger rent(ClaimRentType type) { return type.loaders() ? loaderRent : rent; }

    /** Records a payment whose action was carried out; saved with that action's change. */
    void completePayment(String owner, String receipt) {
        // An empty receipt is not recorded and does not mark the data dirty.
        if (receipt.isEmpty()) return;
        payments.computeIfAbsent(owner, o -> new LinkedHashSet<>()).add(receipt);
        setDirty();
    }

    Set<String> completedPayments(String owner) {
        // Returns an immutable copy, so callers cannot change the stored receipts.
        return Set.copyOf(payments.getOrDefault(owner, Set.of()));
    }

    void forgetPayments(String owner, Collection<String> receipts) {
        Set<String> completed = payments.get(owner);
        if (completed == null) return;
        // Receipts not in the set are ignored, and the owner's entry goes once it is empty. The
        // data is marked dirty whenever the owner had receipts, even if none were removed.
        completed.removeAll(receipts);
        if (completed.isEmpty()) payments.remove(owner);
        setDirty();
    }

    ClaimServerRules serverRules() { return serverRules; }

    void serverRules(ClaimServerRules rules) {
        serverRules = rules;
        setDirty();
    }

    UUID mapId() { return mapId; }
}
