/*
 * Checks each server performance option on a shared server twice, first on and then off, and
 * compares the result and the timing of the two paths. start adds five inventory advancements that
 * share one counting item set, plus one recipe-unlock advancement, then joins Alice and Bob. A
 * static listener records every player save event, and tests clear that list before measuring.
 * After each test all nine options are set back to on. Helpers drive the server by hand: tick
 * advances ticks, autoSave calls the server's private autosave, field reads private fields, and
 * square lists the loaded chunks of a square.
 */
package dev.telreren.performance;

import static dev.telreren.TelreRenConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import dev.telreren.example.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.criterion.ItemPredicate;
import net.minecraft.advancements.triggers.*;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.item.*;
import net.minecraft.world.item.crafting.*;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.*;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Each server performance option on the mixed stand-in server: on, then off (the plain path). */
class PerformanceOptionsTest {
    @TempDir static Path dir;
    static ExampleServer example;
    static MinecraftServer server;
    static ServerPlayer alice;
    static final List<String> saved = new ArrayList<>();
    static final ResourceKey<Recipe<?>> CAKE = ResourceKey.create(Registries.RECIPE, Identifier.parse("test:cake"));
    static int itemChecks;

    static {
        // Registered in the static initialiser, before the server starts, so every save event in
        // the class reaches the list.
        PlayerEvent.SaveToFile.BUS.addListener(event -> saved.add(event.getPlayerUUID()));
    }

    @BeforeAll
    static void start() {
        example = ExampleServer.start(dir.resolve("world"));
        server = example.server();
        // Five conditions on one diamond, sharing an item set that counts its checks.
        Set<Holder<Item>> diamond = new HashSet<>(Set.of(Items.DIAMOND.builtInRegistryHolder())) {
            // Counts every membership check on the diamond set; the criteria test reads this
            // counter to see how many conditions were tested.
            @Override public boolean contains(Object holder) { itemChecks++; return super.contains(holder); }
        };
        // All five advancements hold conditions on the same set object, so checks on any of them
        // add to one counter.
        for (int i = 0; i < 5; i++) server.getAdvancements().add(Identifier.parse("test:diamond" + i), Map.of("has", new Criterion<>(CriteriaTriggers.INVENTORY_CHANGED,
                new InventoryChangeTrigger.TriggerInstance(List.of(new ItemPredicate(Optional.of(diamond), 1))))));
        server.getAdvancements().add(Identifier.parse("test:cake"), Map.of("unlocked", new Criterion<>(CriteriaTriggers.RECIPE_UNLOCKED, new RecipeUnlockedTrigger.TriggerInstance(CAKE))));
        alice = join("Alice");
        join("Bob");
    }

    @AfterAll
    static void stop() { example.stop(); }

    @AfterEach
    void defaults() {
        // Each test's loop ends with its option off, so every option is turned back on before the
        // next test.
        for (ForgeConfigSpec.BooleanValue option : List.of(PREPARE_SERVER_CLASSES, SMOOTH_SPAWN_TICKET_EXPIRY, OPTIMIZE_INVENTORY_CRITERIA,
                ASYNC_WORLD_METADATA, SMOOTH_PLAYER_JOINS, SMOOTH_CHUNK_UNLOADS, SMOOTH_CHUNK_AUTOSAVES, SMOOTH_PLAYER_AUTOSAVES, ASYNC_PLAYER_FILES))
            option.set(true);
    }

    @Test
    void asyncPlayerFiles() throws IOException {
        PlayerDataStorage io = server.getPlayerList().getPlayerIo();
        Path stats = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(alice.getStringUUID() + ".json");
        Path backup = stats.resolveSibling(stats.getFileName() + ".old");
        for (boolean on : new boolean[] {true, false}) {
            ASYNC_PLAYER_FILES.set(on);
            Files.deleteIfExists(backup);
            saved.clear();
            // A different position on each pass lets the load check tell this save apart from the
            // one before.
            alice.setPos(on ? 12345.5 : 54321.5, 64, 0);
            io.save(alice);
            // On the background path the save event follows the finished write, so none has fired
            // yet. Off, the write and the event both happen inside save.
            assertEquals(on ? 0 : 1, saved.size(), "the save event follows the written file");
            // Loading right after the save must already see the new position, so the load waits
            // for the queued write.
            assertEquals(new DoubleTag(alice.getX()), io.load(alice.nameAndId()).orElseThrow().getListOrEmpty("Pos").get(0), "a load waits");
            // Twenty stats saves queue twenty snapshots of one file; after the flush the file must
            // hold the final count of 20.
            for (int i = 0; i < 20; i++) {
                alice.getStats().increment("test:" + on, 1);
                alice.getStats().save();
            }
            ((AsyncPlayerStorage) io).telreRen$flushPlayer(alice.getUUID());
            assertTrue(Files.readString(stats).contains("\"test:" + on + "\":20"), "the last snapshot is written last");
            // The backup was deleted at the start of the pass, so it exists again only if the
            // background writer replaced the file.
            assertEquals(on, Files.exists(backup), "written by the background writer");
            ((AsyncPlayerStorage) io).telreRen$flushWrites();
            // Once all writes flush, exactly one save event has arrived for the single player
            // save.
            assertEquals(1, saved.size());
        }
    }

    @Test
    void smoothPlayerAutosaves() throws ReflectiveOperationException {
        IncrementalPlayerAutosave players = (IncrementalPlayerAutosave) server.getPlayerList();
        AsyncPlayerStorage files = (AsyncPlayerStorage) server.getPlayerList().getPlayerIo();
        int online = server.getPlayerList().getPlayers().size();
        for (boolean on : new boolean[] {true, false}) {
            SMOOTH_PLAYER_AUTOSAVES.set(on);
            files.telreRen$flushWrites();
            saved.clear();
            autoSave();
            // Off, the autosave saves every online player at once. On, it saves none and queues
            // them all.
            assertEquals(on ? 0 : online, saved.size());
            // On, with n players online the pending count reads n, n-1, and so on down to 0 over
            // n+1 checks with one tick between them; off, it stays 0. The player count includes
            // anyone earlier tests left joined.
            for (int i = 0; i <= online; i++, tick(1)) assertEquals(on ? online - i : 0, players.telreRen$pendingAutosaves());
            files.telreRen$flushWrites();
            // Either way, every online player has been saved exactly once after the flush.
            assertEquals(online, saved.size());
        }
    }

    @Test
    void smoothChunkAutosaves() throws ReflectiveOperationException {
        ServerChunkCache chunks = server.getLevel(Level.NETHER).getChunkSource();
        // A loading ticket of radius 5 around nether chunk 100,100 keeps an 11 by 11 square
        // loaded: 121 chunks, the count before starts from.
        chunks.addTicketWithRadius(new TicketType(0L, TicketType.FLAG_LOADING), new ChunkPos(100, 100), 5);
        tick(1);
        for (boolean on : new boolean[] {true, false}) {
            SMOOTH_CHUNK_AUTOSAVES.set(on);
            square(chunks, 100, 100, 5).forEach(LevelChunk::markUnsaved);
            autoSave();
            int ticks = 0;
            // The first check covers the autosave itself. At 20 chunks per step, the 121 chunks
            // take the autosave plus at least 6 ticks: 121, 101, 81, 61, 41, 21, 1, 0. Off, the
            // autosave saves all of them and the loop never runs.
            for (long before = 121; unsaved(chunks) > 0; ticks++, tick(1)) {
                assertTrue(before - unsaved(chunks) <= 20, "at most 20 chunks a tick");
                before = unsaved(chunks);
            }
            assertTrue(on ? ticks >= 6 : ticks == 0, "ticks " + ticks);
        }
        square(chunks, 100, 100, 5).forEach(LevelChunk::markUnsaved);
        // The loop left the option off; a full save with flushing must write every marked chunk at
        // once.
        server.saveEverything(true, true, false);
        assertEquals(0, unsaved(chunks), "a full save is complete");
    }

    @Test
    void smoothChunkUnloads() {
        ServerChunkCache chunks = server.getLevel(Level.END).getChunkSource();
        TicketType area = new TicketType(0L, TicketType.FLAG_LOADING);
        for (boolean on : new boolean[] {true, false}) {
            SMOOTH_CHUNK_UNLOADS.set(on);
            // Radius 8 around end chunk -100,50 covers a 17 by 17 square.
            chunks.addTicketWithRadius(area, new ChunkPos(-100, 50), 8);
            tick(1);
            // Unsaved chunks are written as they unload.
            square(chunks, -100, 50, 8).forEach(LevelChunk::markUnsaved);
            chunks.removeTicketWithRadius(area, new ChunkPos(-100, 50), 8);
            int ticks = 0;
            // Ticks at least once and then keeps going until the square is empty. The 1000-tick
            // cap ends a stuck unload at the assertion below instead of looping forever.
            for (; ticks == 0 || ticks < 1000 && !square(chunks, -100, 50, 8).isEmpty(); ticks++) tick(1);
            assertTrue(square(chunks, -100, 50, 8).isEmpty());
            // Off, the whole square unloads in the first tick. On, the unloads spread over more
            // than one tick.
            assertTrue(on ? ticks > 1 : ticks == 1, "ticks " + ticks);
        }
    }

    @Test
    void smoothSpawnTicketExpiry() {
        ServerChunkCache chunks = server.getLevel(Level.END).getChunkSource();
        for (boolean on : new boolean[] {true, false}) {
            SMOOTH_SPAWN_TICKET_EXPIRY.set(on);
            // 50 spawn tickets of radius 0, three chunks apart along x.
            for (int i = 0; i < 50; i++) chunks.addTicketWithRadius(TicketType.PLAYER_SPAWN, new ChunkPos(1000 + 3 * i, 0), 0);
            List<Long> left = new ArrayList<>();
            // left[t] is the spawn ticket count after t ticks.
            for (int t = 0; t < 42; t++, tick(1)) left.add(chunks.ticketStorage().tickets().values().stream().flatMap(List::stream)
                    .filter(ticket -> ticket.getType() == TicketType.PLAYER_SPAWN).count());
            // They expire in the 21st purge: two a tick, the rest 20 ticks late.
            assertEquals(List.of(50L, on ? 48L : 0L, on ? 10L : 0L, 0L), List.of(left.get(20), left.get(21), left.get(40), left.get(41)));
        }
    }

    @Test
    void smoothPlayerJoins() {
        for (boolean on : new boolean[] {true, false}) {
            SMOOTH_PLAYER_JOINS.set(on);
            // Three logins are queued without ticking, so none has joined before the first tick.
            for (int i = 0; i < 3; i++) joinLater("Joiner" + on + i);
            // At most two login steps a tick (fewer when one step takes the whole 5 ms budget), in arrival order.
            for (int ticks = 1; ticks <= 3; ticks++) {
                tick(1);
                int joined = 0;
                while (joined < 3 && server.getPlayerList().getPlayerByName("Joiner" + on + joined) != null) joined++;
                for (int i = joined; i < 3; i++) assertNull(server.getPlayerList().getPlayerByName("Joiner" + on + i));
                // On, after t ticks between t and min(3, 2t) players have joined; off, all three
                // join in the first tick.
                assertTrue(on ? joined >= ticks && joined <= Math.min(3, 2 * ticks) : joined == 3, on + ": " + joined + " after " + ticks);
            }
        }
    }

    @Test
    void asyncWorldMetadata() throws Exception {
        var storage = (LevelStorageSource.LevelStorageAccess) field(server, MinecraftServer.class, "storageSource");
        Path levelDat = server.getWorldPath(LevelResource.LEVEL_DATA_FILE);
        // The autosave and read before holding the writer let any earlier world writes finish
        // first.
        autoSave();
        storage.getDataTag();
        // The writer is held, so the automatic save's level.dat is still queued after it.
        CountDownLatch held = new CountDownLatch(1);
        ((OrderedPlayerIo) field(storage, storage.getClass(), "telreRen$worldWrites")).submit(new UUID(0L, 0L), 0, () -> PerformanceRulesTest.await(held), () -> { });
        for (boolean on : new boolean[] {true, false}) {
            ASYNC_WORLD_METADATA.set(on);
            byte[] before = Files.readAllBytes(levelDat);
            // The tick advances game time, so a fresh level.dat differs from the bytes read just
            // before.
            tick(1);
            autoSave();
            // On, level.dat is unchanged after the autosave because its write waits behind the
            // held task; off, it is rewritten at once.
            assertEquals(on, Arrays.equals(before, Files.readAllBytes(levelDat)));
            // Releases the held task on the first pass; on the second pass the latch is already at
            // zero and countDown does nothing.
            held.countDown();
            // The Time read back must equal the current game time, so the read waits until the
            // queued write has landed.
            assertEquals(server.getWorldData().getGameTime(), storage.getDataTag().getLongOr("Time", 0), "a read waits for it");
        }
    }

    @Test
    void optimizeInventoryCriteria() {
        for (boolean on : new boolean[] {true, false}) {
            OPTIMIZE_INVENTORY_CRITERIA.set(on);
            ServerPlayer player = join("Collector" + on);
            assertEquals(on, (Object) player.getAdvancements().getOrCreateTriggerMapForType(CriteriaTriggers.INVENTORY_CHANGED) instanceof InventoryCriterionMap);
            itemChecks = 0;
            for (int i = 0; i < 3; i++) CriteriaTriggers.INVENTORY_CHANGED.trigger(player, player.getInventory(), new ItemStack(Items.STONE));
            // Off, each of the three stone triggers tests all five conditions: 3 × 5 = 15 checks.
            // On, only 5 are made across all three.
            assertEquals(on ? 5 : 15, itemChecks, "impossible conditions are skipped");
            CriteriaTriggers.INVENTORY_CHANGED.trigger(player, player.getInventory(), new ItemStack(Items.DIAMOND));
            CriteriaTriggers.RECIPE_UNLOCKED.trigger(player, new RecipeHolder<>(CAKE, null));
            // With the option on or off, a diamond must still complete the conditions and the
            // recipe unlock must still complete its advancement.
            for (String id : List.of("diamond0", "diamond4", "cake")) assertTrue(player.getAdvancements().isDone(Identifier.parse("test:" + id)));
        }
    }

    @Test
    void prepareServerClasses() {
        PrintStream err = System.err;
        for (boolean on : new boolean[] {true, false}) {
            PREPARE_SERVER_CLASSES.set(on);
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // stderr is swapped in only around the one posted event so the preparation line can be
            // looked for. Autoflush puts each write into log at once.
            System.setErr(new PrintStream(log, true));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            System.setErr(err);
            assertEquals(on, log.toString().contains("BETTER_CLAIM_CLASS_PREPARATION: prepared="));
        }
    }

    static List<LevelChunk> square(ServerChunkCache chunks, int x0, int z0, int radius) {
        List<LevelChunk> loaded = new ArrayList<>();
        for (int x = x0 - radius; x <= x0 + radius; x++) for (int z = z0 - radius; z <= z0 + radius; z++) {
            // Positions without a visible holder are skipped, so an empty list means the whole
            // square has unloaded.
            ChunkHolder holder = chunks.chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
            if (holder != null) loaded.add(holder.getLatestChunk());
        }
        return loaded;
    }

    static long unsaved(ServerChunkCache chunks) {
        // Always counts the 100,100 radius 5 square used by the chunk autosave test.
        return square(chunks, 100, 100, 5).stream().filter(LevelChunk::isUnsaved).count();
    }

    static ServerPlayer join(String name) {
        return example.join(name, false, false);
    }

    static void joinLater(String name) {
        Connection connection = new Connection(Set.of());
        // Packets sent to this connection are discarded; the player's login then goes through the
        // server's own join path.
        connection.setSink(packet -> { });
        server.getPlayerList().join(connection, new GameProfile(UUID.randomUUID(), name));
    }

    static void tick(int ticks) {
        example.tick(ticks);
    }

    static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void autoSave() throws ReflectiveOperationException {
        // autoSave is private on MinecraftServer, so it is made accessible and invoked on the
        // shared server.
        Method autoSave = MinecraftServer.class.getDeclaredMethod("autoSave");
        autoSave.setAccessible(true);
        autoSave.invoke(server);
    }
}
