/*
 * Starts a real server on a temporary world, changes claim data through ClaimManager, then
 * restarts it or edits the save files to see what is kept. The example server and its current
 * MinecraftServer are held in fields. restart swaps in a new server, so the manager and players
 * must be fetched again afterwards. One test stops the server itself, which is why teardown checks
 * whether it is still running.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.example.ExampleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a world keeps about claims across a restart, from an old save, and of payments cut off by a crash. */
class ClaimPersistenceTest {
    @TempDir
    Path dir;
    ExampleServer example;
    MinecraftServer server;

    @AfterEach
    void stop() {
        if (server.isRunning()) example.stop();
    }

    void start() {
        example = ExampleServer.start(dir.resolve("world"));
        server = example.server();
    }

    void restart() {
        // Only the server reference changes; player objects from before the restart are stale, so
        // tests join again.
        server = example.restart().server();
    }

    ServerPlayer join(String name) {
        return example.join(name, false, false);
    }

    @Test
    void claimsAreasRulesAndRentBalancesAreTheSameAfterARestart() throws IOException {
        start();
        TelreRenConfig.RENT_ENABLED.set(true);
        // Saving as well as setting the value keeps rent on through the restart.
        TelreRenConfig.RENT_ENABLED.save();
        ServerPlayer alice = join("Alice"), bob = join("Bob"), admin = example.join("Admin", false, true);
        ClaimManager manager = ClaimManager.get(server);
        int x = alice.chunkPosition().x(), z = alice.chunkPosition().z();
        assertEquals("claimed", manager.claimBatchStatus(alice, List.of(new ChunkPos(x, z), new ChunkPos(x + 1, z))));
        assertEquals("claimed", manager.claimBatchStatus(bob, List.of(new ChunkPos(x + 3, z))));
        // The extra true makes this a server claim, counted later under ClaimEntry.SERVER_OWNER.
        assertEquals("claimed", manager.claimBatchStatus(admin, List.of(new ChunkPos(x - 3, z)), true));
        ClaimEntry home = manager.at(alice.level(), x, z);
        manager.setName(alice, home, "Home");
        manager.trust(alice, home, bob, ClaimRole.MEMBER);
        assertTrue(manager.setEntryTitle(alice, home, true, "Welcome", "to Home"));
        manager.policy(home, home.policy.withGroup(new ClaimPolicy.Group("friends", "Friends", Map.of("break", true))));
        assertTrue(manager.setServerRule(admin, ClaimRule.MOB_GRIEFING,
                new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)));
        alice.giveExperiencePoints(100);
        assertEquals("rent_deposited", manager.rent().deposit(alice, 20));
        // Policy, server rules and map id are captured now to compare with what is loaded after
        // the restart.
        ClaimPolicy policy = home.policy;
        ClaimServerRules rules = manager.serverRules();
        UUID mapId = manager.mapId();

        restart();
        manager = ClaimManager.get(server);
        ClaimEntry loaded = manager.at(server.overworld(), x, z);
        // A different object with equal fields shows the entry was read back from disk rather than
        // kept in memory.
        assertNotSame(home, loaded);
        assertEquals("Home", loaded.name);
        assertEquals(home.area, loaded.area);
        // The two adjacent chunks Alice claimed form one area of size 2.
        assertEquals(2, manager.areaSize(loaded));
        assertEquals(List.of(new ClaimEntry.Member(bob.getStringUUID(), "Bob", ClaimRole.MEMBER)), loaded.members);
        assertEquals(policy, loaded.policy);
        assertTrue(loaded.entryTitleEnabled);
        assertEquals("to Home", loaded.entrySubtitle);
        assertEquals(1, manager.count(bob.getUUID()));
        assertEquals(1, manager.count(ClaimEntry.SERVER_OWNER));
        assertEquals(rules, manager.serverRules());
        assertEquals(mapId, manager.mapId());
        alice = join("Alice");
        assertEquals(20, manager.rent().snapshot(alice, 0, "ok").balance());
        // 100 XP given minus the 20 deposited leaves 80, and the 20 sits in the rent balance.
        assertEquals(80, alice.totalExperience);
    }

    @Test
    void theLegacyFileIsMovedAndADamagedFileStopsTheWorld() throws IOException {
        // A save in the older single-file layout is written before the first start, so the server
        // must migrate it.
        Path data = dir.resolve("world").resolve("data");
        Files.createDirectories(data);
        CompoundTag claim = new CompoundTag();
        claim.putString("dimension", "minecraft:overworld");
        claim.putInt("x", 4);
        claim.putInt("z", -2);
        claim.putString("owner", UUID.randomUUID().toString());
        claim.putString("owner_name", "Old");
        claim.putString("name", "Farm");
        ListTag claims = new ListTag();
        claims.add(claim);
        CompoundTag saved = new CompoundTag();
        saved.put("claims", claims);
        CompoundTag root = new CompoundTag();
        root.put("data", saved);
        Path legacy = data.resolve("better_claim_claims.dat");
        // The current data version is added so the file reads as a save of the running game
        // version.
        NbtIo.writeCompressed(NbtUtils.addCurrentDataVersion(root), legacy);

        start();
        ClaimEntry farm = ClaimManager.get(server).at(server.overworld(), 4, -2);
        assertEquals("Farm", farm.name);
        assertFalse(farm.area.isEmpty());
        Path current = data.resolve("better_claim").resolve("claims.dat");
        assertTrue(Files.exists(current));
        // Migration writes better_claim/claims.dat and leaves the legacy file in place.
        assertTrue(Files.exists(legacy));
        // The world is stopped before the file is damaged; prepare is then called directly on the
        // data folder.
        example.stop();

        // These bytes are not a readable claims file.
        byte[] damaged = {10, 0, 0, 1, 2, 3};
        Files.write(current, damaged);
        var error = assertThrows(IllegalStateException.class, () -> ClaimDataFiles.prepare(data));
        assertTrue(error.getMessage().startsWith("Cannot safely load Better Claim data: " + current));
        // The refusal leaves the damaged file byte for byte as it was, so nothing is lost by
        // refusing to load.
        assertArrayEquals(damaged, Files.readAllBytes(current));
    }

    @Test
    void aPaymentWhoseActionNeverHappenedIsRefundedAtTheNextLoginAndACompletedOneIsNot() throws IOException {
        start();
        ServerPlayer alice = join("Alice");
        ClaimManager manager = ClaimManager.get(server);
        int x = alice.chunkPosition().x(), z = alice.chunkPosition().z();
        assertEquals("claimed", manager.claimBatchStatus(alice, List.of(new ChunkPos(x, z))));
        alice.giveExperiencePoints(100);
        // Starting the loader is a completed paid action, and it stays in place after the restart.
        assertEquals("loading_started", manager.setLoading(alice, List.of(new ChunkPos(x, z)), true));
        // A payment taken with no action following it, which the next start should find
        // unfinished.
        var cut = manager.safety().takePayment(alice, ClaimPayment.xp(30), 0, 1);
        assertEquals("ok", cut.status());
        // 100 given minus 30 for this payment leaves 70, so the other 55 went on starting the
        // loader.
        assertEquals(15, alice.totalExperience);

        restart();
        alice = join("Alice");
        // 15 plus the 30 refunded gives 45, while the loader's cost is not returned and the loader
        // still exists.
        assertEquals(45, alice.totalExperience);
        assertEquals(1, ClaimManager.get(server).loaderCount(alice.getUUID()));
        // A second restart leaves 45, so the refund is paid only once.
        restart();
        assertEquals(45, join("Alice").totalExperience);
    }
}
