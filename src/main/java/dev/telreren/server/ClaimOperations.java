package dev.telreren.server;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Claim, unclaim and loader switches as a priced quote first: the console and the vanilla menus keep one quote per
 * player, confirmed with its token within 60 seconds and only while a fresh quote still matches it.
 */
public final class ClaimOperations {
    /** Ticks a quote stays confirmable (60 seconds). */
    static final int LIFETIME = 1200;
    private static final Map<ServerPlayer, Pending> PENDING = new WeakHashMap<>();

    public enum Action { CLAIM, UNCLAIM, LOAD, UNLOAD }

    /** The quote: status ("ok" or why not), total price in its payment and the owner's count after the action. */
    public record Preview(String status, int cost, int after, ClaimPayment payment) {}

    public record Pending(String token, Action action, List<ChunkPos> chunks, String dimension,
            boolean serverClaims, Preview preview, int expires) {}

    private ClaimOperations() {}

    public static Preview preview(ServerPlayer p, Action action, List<ChunkPos> chunks, boolean serverClaims) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        String status = scope(manager, p, chunks, serverClaims);
        if (status.equals("ok")) status = switch (action) {
            case CLAIM -> manager.previewClaim(p, chunks, serverClaims);
            case UNCLAIM -> manager.previewUnclaim(p, chunks);
            case LOAD, UNLOAD -> manager.previewLoading(p, chunks, action == Action.LOAD, serverClaims);
        };
        UUID owner = ClaimManager.owner(p, serverClaims);
        boolean loaders = action == Action.LOAD || action == Action.UNLOAD;
        // The count prices start from, as the payment takes it: reserved chunks count as claims
        int owned = loaders ? manager.loaderCount(owner)
                : manager.count(owner) + (serverClaims ? 0 : manager.safety().pendingChunks(p));
        int after = switch (action) {
            case CLAIM, LOAD -> owned + chunks.size();
            case UNLOAD -> owned - chunks.size();
            case UNCLAIM -> owned - (int) chunks.stream().map(pos -> manager.at(p.level(), pos.x(), pos.z()))
                    .filter(c -> c != null && c.owner.equals(owner.toString())).count();
        };
        ClaimPayment payment = serverClaims || action == Action.UNCLAIM || action == Action.UNLOAD
                ? ClaimPayment.FREE : loaders ? ClaimPayment.loaders() : ClaimPayment.claims();
        return new Preview(status, payment.total(owned, chunks.size()), after, payment);
    }

    public static String execute(ServerPlayer p, Action action, List<ChunkPos> chunks, boolean serverClaims) {
        ClaimManager manager = ClaimManager.get(p.level().getServer());
        String status = scope(manager, p, chunks, serverClaims);
        if (!status.equals("ok")) return status;
        return switch (action) {
            case CLAIM -> manager.claimBatchStatus(p, chunks, serverClaims);
            case UNCLAIM -> manager.unclaimBatchStatus(p, chunks);
            case LOAD, UNLOAD -> manager.setLoading(p, chunks, action == Action.LOAD, serverClaims);
        };
    }

    /** Quotes the action and keeps it as the player's one pending quote; null (and none kept) unless it is ok. */
    public static Pending prepare(ServerPlayer p, Action action, List<ChunkPos> chunks, boolean serverClaims) {
        PENDING.remove(p);
        Preview preview = preview(p, action, chunks, serverClaims);
        if (!preview.status().equals("ok")) return null;
        Pending pending = new Pending(UUID.randomUUID().toString().substring(0, 8), action, List.copyOf(chunks),
                p.level().dimension().identifier().toString(), serverClaims, preview,
                p.level().getServer().getTickCount() + LIFETIME);
        PENDING.put(p, pending);
        return pending;
    }

    public static Pending pending(ServerPlayer p) {
        Pending pending = PENDING.get(p);
        if (pending != null && p.level().getServer().getTickCount() - pending.expires() > 0) {
            PENDING.remove(p);
            return null;
        }
        return pending;
    }

    /** Runs the pending quote named by the token once; its status, or why it can't run. */
    public static String confirm(ServerPlayer p, String token) {
        Pending pending = pending(p);
        if (pending == null || !pending.token().equals(token)
                || !pending.dimension().equals(p.level().dimension().identifier().toString()))
            return "confirmation_expired";
        PENDING.remove(p);
        Preview fresh = preview(p, pending.action(), pending.chunks(), pending.serverClaims());
        if (!fresh.status().equals("ok")) return fresh.status();
        if (!fresh.equals(pending.preview())) return "preview_changed";
        return execute(p, pending.action(), pending.chunks(), pending.serverClaims());
    }

    public static void clear(ServerPlayer p) {
        PENDING.remove(p);
    }

    // Server claims are handled by admins only in server mode, player claims only in player mode
    private static String scope(ClaimManager manager, ServerPlayer p, List<ChunkPos> chunks, boolean serverClaims) {
        if (serverClaims && !ClaimManager.isAdmin(p)) return "admin_only";
        for (ChunkPos pos : chunks) {
            ClaimEntry c = manager.at(p.level(), pos.x(), pos.z());
            if (c != null && c.isServerClaim() != serverClaims) return "owner_scope";
        }
        return "ok";
    }
}
