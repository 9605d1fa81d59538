package dev.telreren.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.example.ExampleServer;
import dev.telreren.server.ClaimConsole;
import dev.telreren.server.ClaimPolicyActions;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimPayloadCodecTest {
    private static final String OVERWORLD = "minecraft:overworld";
    @TempDir static Path dir;
    static ExampleServer example;
    static ServerPlayer alice;
    static final List<CustomPacketPayload> received = new ArrayList<>();

    /** Alice plays the local client with the mod; what the server sends her is kept as her client decoded it. */
    @BeforeAll
    static void start() {
        System.setProperty("minecraft.gameDir", dir.resolve("game").toString());
        example = ExampleServer.start(dir.resolve("world"));
        alice = example.join("Alice", true, false);
        Minecraft.getInstance().getConnection().getConnection().setSink(p -> {
            if (p instanceof ClientboundCustomPayloadPacket c) received.add(c.payload());
        });
    }

    @AfterAll
    static void stop() {
        example.stop();
    }

    /** Sends from the client through the channel; the server (this thread) answers at once: what came back. */
    private static List<CustomPacketPayload> exchange(CustomPacketPayload request) {
        received.clear();
        ClaimNetwork.sendToServer(request);
        return List.copyOf(received);
    }

    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    /** Encodes and decodes through the codec the channel registers, checking nothing is left over. */
    private static <T> T through(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = buffer();
        codec.encode(buf, value);
        T copy = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return copy;
    }

    private static <T> void sameThrough(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        assertEquals(value, through(codec, value));
    }

    private static ClaimEntry entry(int x, int z, String owner) {
        ClaimEntry entry = new ClaimEntry(OVERWORLD, x, z, owner, "Alex", "Harbour", 0, 0, "area-1", List.of(),
                Map.of(), true, "Welcome", "to the harbour");
        entry.forceLoaded = x == 0;
        return entry;
    }

    @Test
    void mapRequestAndItsAnswerComeBackEqual() {
        var request = new ClaimActionPayload(ClaimActionPayload.Action.REQUEST, 3, -4, List.of(), 20)
                .forServer(true).inDimension(OVERWORLD);
        var received = through(ClaimActionPayload.STREAM_CODEC, request);
        assertEquals(request, received);
        assertTrue(received.serverClaims());
        assertEquals(OVERWORLD, received.dimension());

        String owner = UUID.randomUUID().toString();
        var shown = List.of(ClaimSnapshotPayload.ShownClaim.from(entry(0, 0, owner), ClaimRole.OWNER),
                ClaimSnapshotPayload.ShownClaim.from(entry(1, 0, ClaimEntry.SERVER_OWNER_ID), ClaimRole.VISITOR));
        var snapshot = through(ClaimSnapshotPayload.STREAM_CODEC, new ClaimSnapshotPayload(3, -4, 2, -5, OVERWORLD,
                1, 30, 0, false, true, 1, 0, shown));
        assertEquals(shown, snapshot.claims());
        assertFalse(snapshot.claims().get(0).isServerClaim());
        assertTrue(snapshot.claims().get(0).forceLoaded());
        assertTrue(snapshot.claims().get(1).isServerClaim());
        assertEquals("to the harbour", snapshot.claims().get(1).entrySubtitle());

        sameThrough(ClaimReservationPayload.STREAM_CODEC, new ClaimReservationPayload(OVERWORLD, 42, 0, 1, 2,
                List.of(new ClaimReservationPayload.Cell(5, 6, "Steve", 42),
                        new ClaimReservationPayload.Cell(-7, 8, "Alex", 3600, true))));
        var settings = new ClaimRentSettings(ClaimPayment.Mode.ITEM, "minecraft:emerald", 3, 86_400, 600);
        var claims = new ClaimRentSnapshotPayload(0, "ok", true, true, settings, 12, 0, 5, 3600, -1,
                ClaimRentType.CLAIMS);
        sameThrough(ClaimRentSnapshotPayload.STREAM_CODEC, claims);
        sameThrough(ClaimRentSnapshotPayload.STREAM_CODEC, new ClaimRentSnapshotPayload(7, "rent_deposited", false,
                false, settings, 0, 4, 0, -1, 120, ClaimRentType.LOADERS).withBalance(Long.MAX_VALUE));
        sameThrough(ClaimPreviewPayload.STREAM_CODEC, new ClaimPreviewPayload(9, "ok", 6, 3, ClaimPayment.xp(2)));
        assertEquals(ClaimPayment.FREE, through(ClaimPreviewPayload.STREAM_CODEC,
                new ClaimPreviewPayload(9, "too_far", 0, 0)).payment());
    }

    @Test
    void policySnapshotComesBackEqual() {
        var group = new ClaimPolicy.Group("builders", "Builders", Map.of("break", true, "place", true));
        var person = new ClaimPolicy.Person(UUID.randomUUID().toString(), "Steve", List.of("builders"),
                Map.of("chests", false));
        var policy = ClaimPolicy.EMPTY.rule("pvp", true).base(false, "doors", true).base(true, "example:mill", false)
                .withGroup(group).withPerson(person);
        var rules = new ClaimServerRules(Map.of("pvp", new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY),
                "addon.rule.example:mill", new ClaimServerRules.Setting(true, ClaimServerRules.Mode.OWNER)));
        var snapshot = new ClaimPolicySnapshotPayload(11, "updated", true, true, 3, 1023, policy, rules, 45, true);
        var copy = through(ClaimPolicySnapshotPayload.STREAM_CODEC, snapshot);
        assertEquals(snapshot, copy);
        assertEquals(group, copy.policy().group("builders"));
        assertEquals(ClaimServerRules.Mode.DENY, copy.serverRules().settings().get("pvp").mode());
        sameThrough(ClaimServerRulesPayload.STREAM_CODEC, new ClaimServerRulesPayload(rules));

        sameThrough(ClaimPolicyActionPayload.STREAM_CODEC, new ClaimPolicyActionPayload(12,
                ClaimPolicyActionPayload.Action.GROUP_MEMBER, OVERWORLD, 1, 2, "area-1", person.id(), "builders",
                "true"));
    }

    @Test
    void sharingSnapshotComesBackEqual() {
        UUID steve = UUID.randomUUID();
        var players = List.of(
                new ClaimSharingPayload.Player(steve, "Steve", ClaimRole.MEMBER, List.of("builders"), false,
                        ClaimRole.VISITOR, List.of(), false),
                new ClaimSharingPayload.Player(UUID.randomUUID(), "Alex", ClaimRole.VISITOR, List.of(), true,
                        ClaimRole.MANAGER, List.of("builders", "farmers"), true));
        var snapshot = new ClaimSharingPayload.Snapshot(4, "ok", true, players,
                List.of(new ClaimSharingPayload.Group("builders", "Builders"),
                        new ClaimSharingPayload.Group("farmers", "Farmers")), 1, 9);
        assertEquals(snapshot, through(ClaimSharingPayload.Snapshot.CODEC, snapshot));

        var lookup = new ClaimSharingPayload(4, ClaimSharingPayload.Action.ONLINE, OVERWORLD, 1, 2, "area-1",
                List.of(steve), "st", 0, ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR, List.of(), null);
        var copy = through(ClaimSharingPayload.CODEC, lookup);
        assertEquals(lookup, copy);
        assertNull(copy.invitationId());
        UUID invitation = UUID.randomUUID();
        var accept = new ClaimSharingPayload(5, ClaimSharingPayload.Action.ACCEPT, OVERWORLD, 1, 2, "area-1",
                List.of(), "", 0, ClaimRole.MEMBER, List.of("builders"), ClaimRole.VISITOR, List.of(), invitation);
        assertEquals(invitation, through(ClaimSharingPayload.CODEC, accept).invitationId());
    }

    @Test
    void areaWelcomeAndAdminExchangesComeBackEqual() {
        var style = new ClaimWelcomeStyle(new ClaimTextStyle(0x12AB34, "minecraft:uniform"), ClaimTextStyle.DEFAULT);
        var area = new ClaimAreaSnapshotPayload.Area("area-1", OVERWORLD,
                ClaimSnapshotPayload.ShownClaim.from(entry(0, 0, UUID.randomUUID().toString()), ClaimRole.MANAGER),
                false, true, 12, style);
        sameThrough(ClaimAreaSnapshotPayload.STREAM_CODEC, new ClaimAreaSnapshotPayload(3, "ok", List.of(area)));
        sameThrough(ClaimWelcomeActionPayload.STREAM_CODEC, new ClaimWelcomeActionPayload(3, OVERWORLD, 0, 0,
                "area-1", true, "x".repeat(96), style.title()));
        sameThrough(ClaimEntryTitlePayload.STREAM_CODEC, new ClaimEntryTitlePayload("Harbour", "", style));
        var admin = new AdminActionPayload(30, ClaimPayment.xp(5), 10, false, true, true, true, 5,
                ClaimPayment.FREE, 0, true, ClaimSafetySettings.DEFAULT, ClaimRentConfig.DEFAULT, null);
        var copy = through(AdminActionPayload.STREAM_CODEC, admin);
        assertEquals(admin, copy);
        assertTrue(copy.valid());
        assertNull(copy.loaderRent());
    }

    /** Writes a payload's fields by hand, so limits the sender would clip can be broken. */
    private static <T> void refused(StreamCodec<RegistryFriendlyByteBuf, T> codec, Consumer<RegistryFriendlyByteBuf> raw) {
        RegistryFriendlyByteBuf buf = buffer();
        raw.accept(buf);
        assertThrows(RuntimeException.class, () -> codec.decode(buf));
    }

    @Test
    void payloadsOverTheirLimitsAreRefused() {
        var claim = ClaimSnapshotPayload.ShownClaim.from(entry(0, 0, ClaimEntry.SERVER_OWNER_ID), ClaimRole.VISITOR);
        var map = new ClaimSnapshotPayload(0, 0, 0, 0, OVERWORLD, 0, 0, 0, false, false, 0, 0,
                Collections.nCopies(4097, claim));
        RegistryFriendlyByteBuf large = buffer();
        ClaimSnapshotPayload.STREAM_CODEC.encode(large, map);
        assertThrows(RuntimeException.class, () -> ClaimSnapshotPayload.STREAM_CODEC.decode(large));

        var cell = new ClaimReservationPayload.Cell(0, 0, "Steve", 1);
        RegistryFriendlyByteBuf cells = buffer();
        ClaimReservationPayload.STREAM_CODEC.encode(cells,
                new ClaimReservationPayload(OVERWORLD, 0, 0, 0, 0, Collections.nCopies(4097, cell)));
        assertThrows(RuntimeException.class, () -> ClaimReservationPayload.STREAM_CODEC.decode(cells));

        // A sender clips a title to 64 characters; one written past it is refused.
        assertEquals(64, through(ClaimEntryTitlePayload.STREAM_CODEC,
                new ClaimEntryTitlePayload("t".repeat(80), "", ClaimWelcomeStyle.DEFAULT)).title().length());
        refused(ClaimEntryTitlePayload.STREAM_CODEC, b -> {
            b.writeUtf("t".repeat(65), 32767);
            b.writeUtf("", 32767);
            ClaimWelcomeStyle.DEFAULT.write(b);
        });
        refused(ClaimWelcomeActionPayload.STREAM_CODEC, b -> {
            b.writeVarInt(1);
            b.writeUtf(OVERWORLD, 32767);
            b.writeVarInt(0);
            b.writeVarInt(0);
            b.writeUtf("area-1", 32767);
            b.writeBoolean(false);
            b.writeUtf("t".repeat(65), 32767);
            ClaimTextStyle.DEFAULT.write(b);
        });
        refused(AdminActionPayload.STREAM_CODEC, b -> {
            b.writeVarInt(30);
            ClaimPayment.FREE.write(b);
            b.writeVarInt(10);
            for (int i = 0; i < 4; i++) b.writeBoolean(true);
            b.writeVarInt(5);
            ClaimPayment.FREE.write(b);
            b.writeVarInt(0);
            b.writeBoolean(true);
            new ClaimSafetySettings(-1, 0, 0).write(b);
        });
    }

    @Test
    void mapPolicyAndSharingExchangesThroughTheChannelComeBackEqual() {
        var manager = ClaimManager.get(example.server());
        int x = alice.chunkPosition().x(), z = alice.chunkPosition().z();
        manager.claim(alice, x, z);
        ClaimEntry home = manager.at(alice.level(), x, z);
        ClaimConsole.perform(alice, List.of("area", "here", "group", "create", "builders"));
        ClaimConsole.perform(alice, List.of("area", "here", "permission", "visitor", "doors", "allow"));
        manager.sharing().invite(alice, home, example.join("Bob", false, false), ClaimRole.MANAGER,
                List.of(ClaimConsole.groupId(home, "builders")));
        TelreRenConfig.CLAIM_DELAY.set(60);
        TelreRenConfig.RENT_ENABLED.set(true);
        assertEquals("reserved", manager.claimBatchStatus(alice, List.of(new ChunkPos(x + 1, z))));

        var request = new ClaimActionPayload(ClaimActionPayload.Action.REQUEST, x, z, List.of(), 20)
                .inDimension(OVERWORLD);
        var replies = exchange(request);
        var expected = new ArrayList<CustomPacketPayload>();
        ClaimNetwork.process(alice, request, expected::add);
        assertEquals(expected, replies);
        assertTrue(((ClaimRentSnapshotPayload) replies.get(2)).enabled());
        assertEquals(1, ((ClaimSnapshotPayload) replies.get(0)).claims().size());
        assertEquals(1, ((ClaimReservationPayload) replies.get(4)).cells().size());

        var get = new ClaimPolicyActionPayload(7, ClaimPolicyActionPayload.Action.GET, OVERWORLD, x, z, home.area,
                "", "", "");
        expected.clear();
        ClaimPolicyActions.process(alice, get, expected::add);
        assertEquals(expected, exchange(get));
        assertEquals(1, ((ClaimPolicySnapshotPayload) expected.getFirst()).policy().groups().size());

        var roster = new ClaimSharingPayload(8, ClaimSharingPayload.Action.ROSTER, OVERWORLD, x, z, home.area,
                List.of(), "", 0, ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR, List.of(), null);
        var sharing = exchange(roster);
        assertEquals(List.of(manager.sharing().process(alice, roster)), sharing);
        assertTrue(((ClaimSharingPayload.Snapshot) sharing.getFirst()).players().stream().anyMatch(
                ClaimSharingPayload.Player::pending));

        // More than 64 chunks reach the server, which answers "invalid" as its check says
        var chunks = new ArrayList<ClaimActionPayload.Chunk>();
        for (int i = 0; i < 65; i++) chunks.add(new ClaimActionPayload.Chunk(x + i, z + 3));
        assertEquals(List.of(new ClaimResultPayload(5, "invalid")), exchange(new ClaimActionPayload(
                ClaimActionPayload.Action.CLAIM, x, z, chunks, 5).inDimension(OVERWORLD)));
        assertEquals("invalid", ((ClaimPreviewPayload) exchange(new ClaimActionPayload(
                ClaimActionPayload.Action.PREVIEW_CLAIM, x, z, chunks, 6).inDimension(OVERWORLD)).getFirst()).status());
        assertNull(manager.at(alice.level(), x, z + 3));
    }
}
