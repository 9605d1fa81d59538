package dev.telreren.api.v1;

import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Claim access for other mods. Queries and listeners run on the server thread. Access providers are asked
 * after the owner, operator and server-wide checks and before the area's own rights.
 */
public final class ClaimAccessApi {
    public enum Change { CREATED, UPDATED, REMOVED }

    public enum Decision { ALLOW, DENY, PASS }

    @FunctionalInterface
    public interface ChangeListener { void changed(Change change, List<ClaimView> claims); }

    /** Told when a player moves between areas; {@code from} or {@code to} is null in the wilderness. */
    @FunctionalInterface
    public interface AreaListener { void moved(ServerPlayer player, ClaimView from, ClaimView to); }

    @FunctionalInterface
    public interface AccessProvider { Decision decide(ServerPlayer player, ClaimView claim, ClaimPermission permission); }

    private static final List<ChangeListener> CHANGES = new CopyOnWriteArrayList<>();
    private static final List<AreaListener> AREAS = new CopyOnWriteArrayList<>();
    private static final List<AccessProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ClaimAccessApi() {}

    /** Whether the player may do this at the block; true outside claims. */
    public static boolean may(ServerPlayer player, ServerLevel level, BlockPos pos, ClaimPermission permission) {
        return ClaimManager.get(level.getServer()).may(player, level, pos.getX() >> 4, pos.getZ() >> 4, permission);
    }

    /** Whether a claim (or a claim kept after unpaid rent) protects the block. */
    public static boolean isClaimed(ServerLevel level, BlockPos pos) {
        return ClaimManager.get(level.getServer()).protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /** An addon setting's answer for the player (or for no player, rules only) at the block. */
    public static ClaimAccessResult addonAccess(ServerPlayer player, ServerLevel level, BlockPos pos, Identifier id,
            ClaimAddonSetting.Kind kind) {
        return ClaimManager.get(level.getServer()).addonAccess(player, level, pos, id, kind);
    }

    public static void addChangeListener(ChangeListener listener) { CHANGES.add(listener); }

    public static void removeChangeListener(ChangeListener listener) { CHANGES.remove(listener); }

    public static void addAreaListener(AreaListener listener) { AREAS.add(listener); }

    public static void removeAreaListener(AreaListener listener) { AREAS.remove(listener); }

    public static void addProvider(AccessProvider provider) { PROVIDERS.add(provider); }

    public static void removeProvider(AccessProvider provider) { PROVIDERS.remove(provider); }

    public static boolean hasChangeListeners() { return !CHANGES.isEmpty(); }

    public static void publishChange(Change change, List<ClaimView> claims) {
        if (claims.isEmpty()) return;
        List<ClaimView> views = List.copyOf(claims);
        for (ChangeListener listener : CHANGES) listener.changed(change, views);
    }

    public static void publishAreaTransition(ServerPlayer player, ClaimView from, ClaimView to) {
        for (AreaListener listener : AREAS) listener.moved(player, from, to);
    }

    public static boolean hasProviders() { return !PROVIDERS.isEmpty(); }

    /** A denial from any provider wins, else an allowance; PASS when all pass. */
    public static Decision providerDecision(ServerPlayer player, ClaimView claim, ClaimPermission permission) {
        Decision result = Decision.PASS;
        for (AccessProvider provider : PROVIDERS) {
            Decision decision = provider.decide(player, claim, permission);
            if (decision == Decision.DENY) return decision;
            if (decision == Decision.ALLOW) result = decision;
        }
        return result;
    }
}
