/*
 * Starts a server with Alice joined as the local client and records every custom payload her
 * connection receives in one shared list. The limit test writes payloads past their size rules,
 * some through the codec's own encoder and some field by field, and expects decoding to throw. The
 * exchange test builds up state: a claim, a group, a permission, a pending invite and rent
 * settings. It then sends requests through the channel and compares the replies with the server's
 * direct processing of the same request. Each exchange relies on the server answering on the
 * calling thread before sendToServer returns, so the list is complete when it is copied.
 */
package dev.telreren.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSafetySettings;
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
    /**
     * Cleared before each exchange and filled by the sink that start installs.
     */
    static final List<CustomPacketPayload> received = new ArrayList<>();

    /** Alice plays the local client with the mod; what the server sends her is kept as her client decoded it. */
    @BeforeAll
    static void start() {
        System.setProperty("minecraft.gameDir", dir.resolve("game").toString());
        example = ExampleServer.start(dir.resolve("world"));
        alice = example.join("Alice", true, false);
        // Each clientbound custom payload packet that reaches Alice's connection is reduced to its
        // payload and appended. Other packets are ignored.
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
        // The list is copied, so the next exchange's clear cannot empty a result a test still
        // holds.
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
        // Zero readable bytes shows the decoder consumed exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
        return copy;
    }

    /** Writes a payload's bytes (by hand where the sender would clip them) that the reader must refuse. */
    private static <T> void refused(StreamCodec<RegistryFriendlyByteBuf, T> codec, Consumer<RegistryFriendlyByteBuf> raw) {
        RegistryFriendlyByteBuf buf = buffer();
        raw.accept(buf);
        // Any runtime exception counts as a refusal; which one is not checked.
        assertThrows(RuntimeException.class, () -> codec.decode(buf));
    }

    @Test
    void payloadsOverTheirLimitsAreRefused() {
        var claim = ClaimSnapshotPayload.ShownClaim.from(new ClaimEntry(OVERWORLD, 0, 0, ClaimEntry.SERVER_OWNER_ID, "Alex",
                "Harbour", 0, 0, "area-1", List.of(), Map.of(), true, "Welcome", "to the harbour"), ClaimRole.VISITOR);
        // The encoder itself writes all 4097 claims without throwing, since the write runs outside
        // assertThrows. So only the decoder enforces this list limit.
        refused(ClaimSnapshotPayload.STREAM_CODEC, b -> ClaimSnapshotPayload.STREAM_CODEC.encode(b,
                new ClaimSnapshotPayload(0, 0, 0, 0, OVERWORLD, 0, 0, 0, false, false, 0, 0, Collections.nCopies(4097, claim))));
        var cell = new ClaimReservationPayload.Cell(0, 0, "Steve", 1);
        // The same holds for reservation cells: 4097 are encoded, and decoding refuses them.
        refused(ClaimReservationPayload.STREAM_CODEC, b -> ClaimReservationPayload.STREAM_CODEC.encode(b,
                new ClaimReservationPayload(OVERWORLD, 0, 0, 0, 0, Collections.nCopies(4097, cell))));

        // A sender clips a title to 64 characters; one written past it is refused.
        assertEquals(64, through(ClaimEntryTitlePayload.STREAM_CODEC,
                new ClaimEntryTitlePayload("t".repeat(80), "", ClaimWelcomeStyle.DEFAULT)).title().length());
        // The title is written raw at 65 characters, one past the 64 the encoder clips to. It is
        // followed by an empty second string and the default style, in the order the decoder reads
        // them.
        refused(ClaimEntryTitlePayload.STREAM_CODEC, b -> {
            b.writeUtf("t".repeat(65), 32767);
            b.writeUtf("", 32767);
            ClaimWelcomeStyle.DEFAULT.write(b);
        });
        // A welcome action written field by field whose text is 65 characters long; the decoder
        // must refuse the whole payload.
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
        // An admin action ending in safety settings whose first value is -1; the decoder must
        // refuse the payload.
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
        // A claim at Alice's chunk, a builders group, a visitor doors permission and a manager
        // invite to Bob with that group give each reply below something to carry.
        var manager = ClaimManager.get(example.server());
        int x = alice.chunkPosition().x(), z = alice.chunkPosition().z();
        manager.claim(alice, x, z);
        ClaimEntry home = manager.at(alice.level(), x, z);
        ClaimConsole.perform(alice, List.of("area", "here", "group", "create", "builders"));
        ClaimConsole.perform(alice, List.of("area", "here", "permission", "visitor", "doors", "allow"));
        manager.sharing().invite(alice, home, example.join("Bob", false, false), ClaimRole.MANAGER,
                List.of(ClaimConsole.groupId(home, "builders")));
        // Delay and rent are set before the batch, which must come back reserved. The rent and
        // reservation replies below are checked against this state.
        TelreRenConfig.CLAIM_DELAY.set(60);
        TelreRenConfig.RENT_ENABLED.set(true);
        assertEquals("reserved", manager.claimBatchStatus(alice, List.of(new ChunkPos(x + 1, z))));

        var request = new ClaimActionPayload(ClaimActionPayload.Action.REQUEST, x, z, List.of(), 20)
                .inDimension(OVERWORLD);
        var replies = exchange(request);
        var expected = new ArrayList<CustomPacketPayload>();
        // The same request processed directly on the server gives the expected list. Equality with
        // what Alice's client decoded shows every reply survived its codec.
        ClaimNetwork.process(alice, request, expected::add);
        assertEquals(expected, replies);
        // Replies are checked by position: 0 is the claim snapshot, 2 the rent snapshot and 4 the
        // reservations.
        assertTrue(((ClaimRentSnapshotPayload) replies.get(2)).enabled());
        assertEquals(1, ((ClaimSnapshotPayload) replies.get(0)).claims().size());
        assertEquals(1, ((ClaimReservationPayload) replies.get(4)).cells().size());

        // Each request carries its own number; the invalid claim below expects its result to echo
        // 5.
        var get = new ClaimPolicyActionPayload(7, ClaimPolicyActionPayload.Action.GET, OVERWORLD, x, z, home.area,
                "", "", "");
        expected.clear();
        ClaimPolicyActions.process(alice, get, expected::add);
        assertEquals(expected, exchange(get));
        assertEquals(1, ((ClaimPolicySnapshotPayload) expected.getFirst()).policy().groups().size());

        var roster = new ClaimSharingPayload(8, ClaimSharingPayload.Action.ROSTER, OVERWORLD, x, z, home.area,
                List.of(), "", 0, ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR, List.of(), null);
        var sharing = exchange(roster);
        // The roster is answered by exactly one payload, the one process returns.
        assertEquals(List.of(manager.sharing().process(alice, roster)), sharing);
        // Bob has not answered his invite, so at least one listed player must be pending.
        assertTrue(((ClaimSharingPayload.Snapshot) sharing.getFirst()).players().stream().anyMatch(
                ClaimSharingPayload.Player::pending));

        // More than 64 chunks reach the server, which answers "invalid" as its check says
        var chunks = new ArrayList<ClaimActionPayload.Chunk>();
        // 65 chunks in a row along x, three chunks away from Alice's chunk in z.
        for (int i = 0; i < 65; i++) chunks.add(new ClaimActionPayload.Chunk(x + i, z + 3));
        assertEquals(List.of(new ClaimResultPayload(5, "invalid")), exchange(new ClaimActionPayload(
                ClaimActionPayload.Action.CLAIM, x, z, chunks, 5).inDimension(OVERWORLD)));
        assertEquals("invalid", ((ClaimPreviewPayload) exchange(new ClaimActionPayload(
                ClaimActionPayload.Action.PREVIEW_CLAIM, x, z, chunks, 6).inDimension(OVERWORLD)).getFirst()).status());
        // Neither the refused claim nor the preview may have claimed the first chunk of the batch.
        assertNull(manager.at(alice.level(), x, z + 3));
    }
}
