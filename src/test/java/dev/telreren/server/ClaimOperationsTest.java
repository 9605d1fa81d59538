package dev.telreren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimRequestLimiter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quotes and their confirmation, map commits bound to their quote, the request limiter and server-side text. */
class ClaimOperationsTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ClaimManager manager;
    static ServerPlayer alice, bob;

    @BeforeAll
    static void start() throws IOException {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        server = new MinecraftServer(dir.resolve("world"));
        server.initServer();
        alice = join("Alice");
        bob = join("Bob");
        manager = ClaimManager.get(server);
    }

    @AfterAll
    static void stop() {
        server.stopServer();
    }

    static ServerPlayer join(String name) {
        Connection connection = new Connection(Set.of());
        connection.setSink(packet -> {});
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        server.getPlayerList().join(connection, new GameProfile(id, name));
        for (int i = 0; i < 100 && server.getPlayerList().getPlayer(id) == null; i++) server.tickServer(() -> true);
        return server.getPlayerList().getPlayer(id);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    static List<ChunkPos> east(int dx) {
        return List.of(new ChunkPos(alice.chunkPosition().x() + dx, alice.chunkPosition().z()));
    }

    static String confirm(ClaimOperations.Pending pending) {
        return ClaimConsole.perform(alice, List.of("confirm", pending.token())).status();
    }

    @Test
    void aQuoteRunsOnceWithItsTokenWithinSixtySeconds() {
        int owned = manager.count(alice.getUUID());
        ClaimOperations.Pending pending = ClaimOperations.prepare(alice, ClaimOperations.Action.CLAIM, east(2), false);
        assertEquals(new ClaimOperations.Preview("ok", 0, owned + 1, ClaimPayment.claims()), pending.preview());
        assertEquals("confirmation_expired", ClaimConsole.perform(alice, List.of("confirm", "wrong")).status());
        assertSame(pending, ClaimOperations.pending(alice));
        assertEquals("claimed", confirm(pending));
        assertEquals(owned + 1, manager.count(alice.getUUID()));
        assertEquals("confirmation_expired", confirm(pending));

        pending = ClaimOperations.prepare(alice, ClaimOperations.Action.UNCLAIM, east(2), false);
        assertEquals(owned, pending.preview().after());
        tick(ClaimOperations.LIFETIME + 1);
        assertNull(ClaimOperations.pending(alice));
        assertEquals("confirmation_expired", confirm(pending));
        assertNotNull(manager.at(alice.level(), east(2).getFirst().x(), east(2).getFirst().z()));
    }

    @Test
    void aQuoteThatNoLongerHoldsIsNotRun() {
        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);
        TelreRenConfig.XP_COST.set(5);
        try {
            alice.giveExperiencePoints(100);
            bob.giveExperiencePoints(100);
            ClaimOperations.Pending pending = ClaimOperations.prepare(alice, ClaimOperations.Action.CLAIM, east(-2), false);
            assertEquals(5, pending.preview().cost());
            TelreRenConfig.XP_COST.set(7);
            assertEquals("preview_changed", confirm(pending));
            assertNull(manager.at(alice.level(), east(-2).getFirst().x(), east(-2).getFirst().z()));

            pending = ClaimOperations.prepare(alice, ClaimOperations.Action.CLAIM, east(-2), false);
            assertEquals("claimed", manager.claimBatchStatus(bob, east(-2)));
            assertEquals("already_claimed", confirm(pending));
        } finally {
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);
            TelreRenConfig.XP_COST.set(0);
        }
    }

    @Test
    void aMapCommitRunsOnlyForTheQuoteItNames() {
        List<ClaimActionPayload.Chunk> chunks = List.of(new ClaimActionPayload.Chunk(
                alice.chunkPosition().x(), alice.chunkPosition().z() + 3));
        String dimension = alice.level().dimension().identifier().toString();
        ClaimActionPayload preview = new ClaimActionPayload(ClaimActionPayload.Action.PREVIEW_CLAIM,
                0, 0, chunks, 41, "", false, dimension);
        List<ChunkPos> positions = ClaimMapQuotes.positions(preview);
        ClaimOperations.Preview quote = ClaimOperations.preview(alice, ClaimOperations.Action.CLAIM, positions, false);
        ClaimMapQuotes.remember(alice, preview, positions, quote);
        ClaimActionPayload other = new ClaimActionPayload(ClaimActionPayload.Action.CLAIM,
                0, 0, chunks, 7, "40", false, dimension);
        assertEquals("preview_changed", ClaimMapQuotes.validate(alice, other, positions, quote));

        ClaimMapQuotes.remember(alice, preview, positions, quote);
        ClaimActionPayload commit = new ClaimActionPayload(ClaimActionPayload.Action.CLAIM,
                0, 0, chunks, 7, "41", false, dimension);
        assertEquals("ok", ClaimMapQuotes.validate(alice, commit, positions, quote));
        assertEquals("preview_changed", ClaimMapQuotes.validate(alice, commit, positions, quote));
    }

    @Test
    void requestsAreBoundedPerSecondAndKind() {
        ClaimRequestLimiter.clear(bob);
        for (int i = 0; i < 20; i++) assertTrue(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.ACTION));
        assertFalse(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.ACTION));
        for (int i = 0; i < 5; i++) assertTrue(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.MAP));
        assertFalse(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.MAP));
        tick(20);
        assertTrue(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.ACTION));
        assertTrue(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.MAP));
    }

    @Test
    void textIsRenderedFromTheLangForClientsWithoutTheMod() {
        Map<String, String> lang = Map.of("better_claim.a", "%2$s before %1$s: 100%%", "better_claim.b", "[%s]");
        Component text = Component.translatable("better_claim.a", Component.translatable("better_claim.b", 3),
                Component.translatable("block.minecraft.stone")).append(Component.literal("!"));
        Component rendered = ClaimMessages.render(text, lang);
        assertEquals("block.minecraft.stone before [3]: 100%!", rendered.getString());
        assertEquals("better_claim.c", ClaimMessages.render(Component.translatable("better_claim.c"), lang).getString());
    }
}
