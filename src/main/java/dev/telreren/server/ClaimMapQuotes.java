package dev.telreren.server;

import dev.telreren.network.ClaimActionPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * The map screen's last quote per player: a commit names the quote's nonce and runs only for the same selection
 * while a fresh quote still equals it. A quote serves one commit.
 */
public final class ClaimMapQuotes {
    private record Quote(int nonce, ClaimOperations.Action action, boolean serverClaims, String dimension,
            Set<ChunkPos> chunks, ClaimOperations.Preview preview) {}

    private static final Map<ServerPlayer, Quote> QUOTES = new WeakHashMap<>();

    private ClaimMapQuotes() {}

    public static List<ChunkPos> positions(ClaimActionPayload packet) {
        return packet.chunks().stream().map(chunk -> new ChunkPos(chunk.x(), chunk.z())).toList();
    }

    public static ClaimOperations.Action action(ClaimActionPayload.Action action) {
        return switch (action) {
            case CLAIM, PREVIEW_CLAIM -> ClaimOperations.Action.CLAIM;
            case UNCLAIM, PREVIEW_UNCLAIM -> ClaimOperations.Action.UNCLAIM;
            case LOAD, PREVIEW_LOAD -> ClaimOperations.Action.LOAD;
            case UNLOAD, PREVIEW_UNLOAD -> ClaimOperations.Action.UNLOAD;
            default -> throw new IllegalArgumentException(action.name());
        };
    }

    /** Keeps the preview answered to this packet; its option is the nonce the commit will quote. */
    public static void remember(ServerPlayer p, ClaimActionPayload packet, List<ChunkPos> positions,
            ClaimOperations.Preview preview) {
        if (!preview.status().equals("ok")) QUOTES.remove(p);
        else QUOTES.put(p, new Quote(packet.option(), action(packet.action()), packet.serverClaims(),
                packet.dimension(), new HashSet<>(positions), preview));
    }

    /** "ok" when the commit matches the remembered quote and the fresh preview, else why not. */
    public static String validate(ServerPlayer p, ClaimActionPayload packet, List<ChunkPos> positions,
            ClaimOperations.Preview fresh) {
        Quote quote = QUOTES.remove(p);
        if (!fresh.status().equals("ok")) return fresh.status();
        if (quote == null || !packet.value().equals(Integer.toString(quote.nonce()))
                || quote.action() != action(packet.action()) || quote.serverClaims() != packet.serverClaims()
                || !quote.dimension().equals(packet.dimension()) || !quote.chunks().equals(new HashSet<>(positions))
                || !quote.preview().equals(fresh)) return "preview_changed";
        return "ok";
    }

    public static void clear(ServerPlayer p) {
        QUOTES.remove(p);
    }
}
