/*
 * Keeps force-loaded claim chunks loaded with chunk tickets, and loads them one at a time. refresh
 * re-reads the loading switches, the per-owner limits and the payment settings, trims owners who
 * are over their limit and requeues every loader. tick runs refresh every 20 ticks and advances at
 * most one queued claim per tick. A claim moves from pending to preparing, where a preload ticket
 * waits for its chunk, and then to active with a radius-2 ticket; release undoes whichever stage
 * the claim reached.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimView;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.registries.DeferredRegister;

public final class ClaimChunkLoading {
    /**
     * registerTypes must be called with the mod bus so that PRELOAD and ACTIVE below can resolve.
     */
    private static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "better_claim");
    public static void registerTypes(BusGroup bus) { TICKET_TYPES.register(bus); }

    private static final Supplier<TicketType> PRELOAD =
            TICKET_TYPES.register("loader_preload", () -> new TicketType(TicketType.NO_TIMEOUT, 10));
    private static final Supplier<TicketType> ACTIVE =
            TICKET_TYPES.register("loader_active", () -> new TicketType(TicketType.NO_TIMEOUT, 14));

    private final MinecraftServer server;
    private final ClaimSavedData data;
    /**
     * Claims that currently hold an ACTIVE ticket; release uses membership here to decide whether
     * a ticket must be removed.
     */
    private final Set<ClaimEntry> active = new HashSet<>();
    /**
     * Claims waiting to load, taken by tick in insertion order; the set form ignores repeated
     * queue calls for one claim.
     */
    private final Set<ClaimEntry> pending = new LinkedHashSet<>();
    /**
     * The single claim whose chunk is waiting on a PRELOAD ticket, or null, so only one chunk is
     * brought in at a time.
     */
    private ClaimEntry preparing;
    /**
     * Null until the first refresh; tick uses this to force that refresh, and refresh treats every
     * setting as changed.
     */
    private Boolean enabled;
    private Boolean serverEnabled;
    private int limit = -1;
    private int serverLimit = -1;
    private int ticks;
    private ClaimPayment claimPayment;
    private ClaimPayment loaderPayment;

    ClaimChunkLoading(MinecraftServer server, ClaimSavedData data) {
        this.server = server;
        this.data = data;
    }

    public boolean active(ClaimEntry claim) { return active.contains(claim); }

    public static boolean enabledFor(boolean serverClaim) {
        return serverClaim
                ? TelreRenConfig.SERVER_CHUNK_LOADING.get()
                : TelreRenConfig.CHUNK_LOADING.get();
    }

    public void refresh() {
        boolean next = TelreRenConfig.CHUNK_LOADING.get();
        boolean nextServer = TelreRenConfig.SERVER_CHUNK_LOADING.get();
        int maximum = TelreRenConfig.MAX_LOADERS.get();
        int serverMaximum = TelreRenConfig.MAX_SERVER_LOADERS.get();
        ClaimPayment nextClaims = ClaimPayment.claims(), nextLoaders = ClaimPayment.loaders();
        // Only ticket-related settings trigger the trimming and requeueing below; a change to
        // payment settings alone still resends player state.
        boolean ticketsChanged = enabled == null || enabled != next
                || serverEnabled != nextServer || limit != maximum || serverLimit != serverMaximum;
        if (!ticketsChanged && nextClaims.equals(claimPayment) && nextLoaders.equals(loaderPayment)) return;
        enabled = next;
        serverEnabled = nextServer;
        limit = maximum;
        serverLimit = serverMaximum;
        claimPayment = nextClaims;
        loaderPayment = nextLoaders;
        List<ClaimEntry> changed = new ArrayList<>();
        if (ticketsChanged) {
            Map<String, Integer> counts = new HashMap<>();
            // Loaders are visited in dimension, x, z order so the same ones survive each trim:
            // with a limit of 2, an owner's third loader in that order and any after it lose
            // force-loading.
            for (ClaimEntry c : data.loaders().stream().sorted(Comparator
                    .comparing((ClaimEntry c) -> c.dimension).thenComparingInt(c -> c.x)
                    .thenComparingInt(c -> c.z)).toList()) {
                int ownerLimit = c.isServerClaim() ? serverMaximum : maximum;
                // Server claims with a limit of 0 are not counted at all, so 0 leaves them
                // uncapped. A player limit of 0 disables every player loader, since the first
                // count is already 1.
                if ((!c.isServerClaim() || ownerLimit != 0)
                        && counts.merge(c.owner, 1, Integer::sum) > ownerLimit) {
                    data.setForceLoaded(c, false);
                    changed.add(c);
                }
            }
            // Iterates over a copy because release removes entries from active.
            for (ClaimEntry c : List.copyOf(active)) if (!enabledFor(c.isServerClaim()) || !c.forceLoaded) release(c);
            if (preparing != null && !valid(preparing)) release(preparing);
            // The queue is rebuilt from scratch; queue skips claims that are disabled, not
            // force-loaded, already active or preparing.
            pending.clear();
            for (ClaimEntry c : data.loaders()) queue(c);
        }
        if (!changed.isEmpty() && ClaimAccessApi.hasChangeListeners()) {
            ClaimAccessApi.publishChange(ClaimAccessApi.Change.UPDATED,
                    changed.stream().map(ClaimView::from).toList());
        }
        // Every online player gets the current state with their own loader count, whichever
        // setting changed.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ClaimNetwork.sendToPlayer(player,
                    ChunkLoaderStatePayload.current(data.loaderCount(player.getUUID().toString())));
        }
    }

    public void tick() {
        if (enabled == null || ++ticks % 20 == 0) refresh();
        // A preparing claim is rechecked each tick until its chunk arrives; the oldest pending
        // claim is taken only when nothing is preparing.
        ClaimEntry c = preparing;
        if (c == null) {
            if (pending.isEmpty()) return;
            Iterator<ClaimEntry> iterator = pending.iterator();
            c = iterator.next();
            iterator.remove();
        }
        if (!valid(c)) { release(c); return; }
        ServerLevel level = level(c);
        if (level == null) { release(c); return; }
        // The chunk is not loaded yet, so it is requested with a radius-0 preload ticket and
        // retried on later ticks without taking new claims.
        if (level.getChunkSource().getChunkNow(c.x, c.z) == null) {
            if (preparing == null) {
                preparing = c;
                level.getChunkSource().addTicketWithRadius(PRELOAD.get(), new ChunkPos(c.x, c.z), 0);
            }
            return;
        }
        // Once the chunk exists, the radius-2 ticket takes over and the preload ticket is dropped;
        // clearPreparing does nothing when the claim came straight from pending.
        level.getChunkSource().addTicketWithRadius(ACTIVE.get(), new ChunkPos(c.x, c.z), 2);
        active.add(c);
        clearPreparing();
    }

    private boolean valid(ClaimEntry c) {
        // The identity comparison drops entries whose position now maps to a different claim
        // object or to none, such as a removed or replaced claim.
        return enabledFor(c.isServerClaim()) && c.forceLoaded && data.at(c.dimension, c.x, c.z) == c;
    }

    private void clearPreparing() {
        if (preparing == null) return;
        ServerLevel level = level(preparing);
        if (level != null) level.getChunkSource().removeTicketWithRadius(PRELOAD.get(),
                new ChunkPos(preparing.x, preparing.z), 0);
        preparing = null;
    }

    /**
     * Drops the preload ticket and the queue, but leaves active claims and their tickets in place.
     */
    public void stop() { clearPreparing(); pending.clear(); }

    void queue(ClaimEntry claim) {
        if (enabledFor(claim.isServerClaim()) && claim.forceLoaded && !active.contains(claim) && preparing != claim)
            pending.add(claim);
    }

    /**
     * Can be called at any stage: each step acts only on the structure holding the claim, and the
     * active ticket is removed only if the claim was active.
     */
    void release(ClaimEntry claim) {
        pending.remove(claim);
        if (preparing == claim) clearPreparing();
        if (active.remove(claim)) {
            ServerLevel level = level(claim);
            if (level != null) level.getChunkSource().removeTicketWithRadius(ACTIVE.get(),
                    new ChunkPos(claim.x, claim.z), 2);
        }
    }

    /**
     * Null when the claim's dimension is not a loaded level; callers treat that as a reason to
     * release the claim.
     */
    private ServerLevel level(ClaimEntry c) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(c.dimension)));
    }
}
