/*
 * Keeps the latest payload of each kind in static fields that the apply methods fill and the
 * screens read. Claims and reservation cells are also indexed by packed chunk position so map
 * lookups are direct, and those lookups answer only for the dimension their payload names. clear()
 * returns everything to its empty state at logout, except the request counter and the reservation
 * time.
 */
package dev.telreren.client;

import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimAddonCatalogPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.world.level.ChunkPos;

// What the server has sent this client, kept until logout.
final class ClaimClientState {
    /**
     * Used as the loader state before any arrives and after clear, so loading() never returns
     * null.
     */
    private static final ChunkLoaderStatePayload NO_LOADING =
            new ChunkLoaderStatePayload(false, 0, 0, ClaimPayment.FREE, ClaimPayment.FREE, 0, false);
    /**
     * One counter for every screen, so ids from different screens differ.
     */
    private static int requestId;
    private static ClaimSnapshotPayload snapshot;
    private static Map<Long, ClaimSnapshotPayload.ShownClaim> claims = Map.of();
    private static ClaimPreviewPayload preview;
    private static ClaimResultPayload result;
    private static ClaimReservationPayload reservations;
    private static Map<Long, ClaimReservationPayload.Cell> reserved = Map.of();
    /**
     * Arrival time in milliseconds of the last reservations reply, the base for remaining.
     */
    private static long reservationsAt;
    private static ChunkLoaderStatePayload loading = NO_LOADING;
    /**
     * Latest reply per rent type, so both tabs of the rent screen keep their own account.
     */
    private static final Map<ClaimRentType, ClaimRentSnapshotPayload> RENT = new EnumMap<>(ClaimRentType.class);
    private static ClaimAreaSnapshotPayload areas;
    private static Map<String, ClaimAddonSetting> addonSettings = Map.of();
    private static ClaimServerRules serverRules = ClaimServerRules.EMPTY;

    private ClaimClientState() {}

    static int nextRequestId() {
        // After Integer.MAX_VALUE the increment wraps to a negative value, so the counter restarts
        // at 1 and an id is never 0 or negative.
        if (++requestId <= 0) requestId = 1;
        return requestId;
    }

    static void apply(ClaimSnapshotPayload value) {
        snapshot = value;
        // Two claims at the same position keep the later one.
        claims = value.claims().stream().collect(Collectors.toMap(c -> ChunkPos.pack(c.x(), c.z()),
                Function.identity(), (a, b) -> b));
    }

    static ClaimSnapshotPayload snapshot() { return snapshot; }

    static ClaimSnapshotPayload.ShownClaim claimAt(String dimension, int x, int z) {
        // Returns null for any dimension other than the snapshot's, even where coordinates match.
        return snapshot == null || !snapshot.dimension().equals(dimension) ? null : claims.get(ChunkPos.pack(x, z));
    }

    static void applyPreview(ClaimPreviewPayload value) { preview = value; }
    static ClaimPreviewPayload preview() { return preview; }
    static void clearPreview() { preview = null; }

    static void applyResult(ClaimResultPayload value) { result = value; }
    static ClaimResultPayload result() { return result; }
    static void clearResult() { result = null; }

    static void applyReservations(ClaimReservationPayload value) {
        reservations = value;
        reservationsAt = System.currentTimeMillis();
        reserved = value.cells().stream().collect(Collectors.toMap(c -> ChunkPos.pack(c.x(), c.z()),
                Function.identity(), (a, b) -> b));
    }

    static ClaimReservationPayload reservations() { return reservations; }

    static ClaimReservationPayload.Cell reservationAt(String dimension, int x, int z) {
        return reservations == null || !reservations.dimension().equals(dimension) ? null
                : reserved.get(ChunkPos.pack(x, z));
    }

    static boolean ownReservation() {
        return reservations != null && reservations.ownBatches() > 0;
    }

    // Seconds left of a countdown the reservations reply carried, counted from its arrival.
    static long remaining(long seconds) {
        // A reply giving 90 seconds read 30.5 seconds later shows 90 - 30 = 60, since elapsed time
        // is rounded down; it never goes below 0.
        return Math.max(0L, seconds - (System.currentTimeMillis() - reservationsAt) / 1000L);
    }

    static void applyLoading(ChunkLoaderStatePayload value) { loading = value; }
    static ChunkLoaderStatePayload loading() { return loading; }

    static void applyRent(ClaimRentSnapshotPayload value) { RENT.put(value.rentType(), value); }
    static ClaimRentSnapshotPayload rent(ClaimRentType type) { return RENT.get(type); }

    static boolean rentAvailable() {
        // False until some rent reply says a type is enabled.
        return RENT.values().stream().anyMatch(ClaimRentSnapshotPayload::enabled);
    }

    static void applyAreas(ClaimAreaSnapshotPayload value) { areas = value; }
    static ClaimAreaSnapshotPayload areas() { return areas; }

    static void applyAddonCatalog(ClaimAddonCatalogPayload value) {
        // Keeps the catalog's order; a repeated key keeps the later setting at the first one's
        // position.
        addonSettings = value.settings().stream().collect(Collectors.toMap(ClaimAddonSetting::key,
                Function.identity(), (a, b) -> b, LinkedHashMap::new));
    }

    static Map<String, ClaimAddonSetting> addonSettings() { return addonSettings; }

    static void applyServerRules(ClaimServerRules value) { serverRules = value; }
    static ClaimServerRules serverRules() { return serverRules; }

    /**
     * requestId is not reset, so ids keep rising across sessions.
     */
    static void clear() {
        snapshot = null;
        claims = Map.of();
        preview = null;
        result = null;
        reservations = null;
        reserved = Map.of();
        loading = NO_LOADING;
        RENT.clear();
        areas = null;
        addonSettings = Map.of();
        serverRules = ClaimServerRules.EMPTY;
    }
}
