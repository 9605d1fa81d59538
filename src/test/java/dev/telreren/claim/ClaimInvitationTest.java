package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.telreren.network.ClaimInvitationPayload;
import dev.telreren.network.ClaimInvitationUpdate;
import dev.telreren.network.ClaimSharingPayload;
import dev.telreren.server.ClaimConsole;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Invitations sent with /telreren area here invite, answered from the invited player's screen. */
class ClaimInvitationTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ClaimManager manager;
    static ServerPlayer alice, bob, carol;
    static final Map<ServerPlayer, List<CustomPacketPayload>> RECEIVED = new HashMap<>();

    @BeforeAll
    static void start() throws IOException {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        server = new MinecraftServer(dir.resolve("world"));
        server.initServer();
        alice = join("Alice");
        bob = join("Bob");
        carol = join("Carol");
        manager = ClaimManager.get(server);
        assertEquals("claimed", manager.claimBatchStatus(alice, List.of(alice.chunkPosition())));
    }

    @AfterAll
    static void stop() {
        server.stopServer();
    }

    static ServerPlayer join(String name) {
        List<CustomPacketPayload> received = new ArrayList<>();
        Connection connection = new Connection(Set.of(channel("main"), channel("invitations"),
                channel("invitation_updates")));
        connection.setSink(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom) received.add(custom.payload());
        });
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        server.getPlayerList().join(connection, new GameProfile(id, name));
        for (int i = 0; i < 100 && server.getPlayerList().getPlayer(id) == null; i++) server.tickServer(() -> true);
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        RECEIVED.put(player, received);
        return player;
    }

    static Identifier channel(String path) {
        return Identifier.fromNamespaceAndPath("better_claim", path);
    }

    static String console(String... args) {
        return ClaimConsole.perform(alice, List.of(args)).status();
    }

    static <T> T last(ServerPlayer player, Class<T> type) {
        List<CustomPacketPayload> received = RECEIVED.get(player);
        for (int i = received.size() - 1; i >= 0; i--) if (type.isInstance(received.get(i))) return type.cast(received.get(i));
        return null;
    }

    static ClaimEntry area() {
        return manager.at(alice.level(), alice.chunkPosition().x(), alice.chunkPosition().z());
    }

    static String answer(ServerPlayer player, UUID invitation, boolean accept) {
        ClaimEntry c = area();
        return manager.sharing().process(player, new ClaimSharingPayload(1, accept
                ? ClaimSharingPayload.Action.ACCEPT : ClaimSharingPayload.Action.DECLINE, c.dimension, c.x, c.z, c.area,
                List.of(), "", 0, ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR, List.of(), invitation)).status();
    }

    @Test
    void anAcceptedInvitationMakesTheInvitedPlayerAMemberOfItsGroups() {
        assertEquals("updated", console("area", "here", "group", "create", "Builders"));
        String builders = ClaimConsole.groupId(area(), "Builders");
        assertEquals("invite_sent", console("area", "here", "invite", "Bob", "member", "Builders"));
        ClaimInvitationPayload invitation = last(bob, ClaimInvitationPayload.class);
        assertEquals(List.of("Builders"), invitation.groups());
        assertEquals("Alice", invitation.inviter());
        assertEquals(ClaimRole.VISITOR, manager.role(bob, area()));

        assertEquals("invite_missing", answer(carol, invitation.invitationId(), true));
        assertEquals("invite_accepted", answer(bob, invitation.invitationId(), true));
        assertEquals(new ClaimInvitationUpdate(invitation.invitationId(), "accepted"),
                last(bob, ClaimInvitationUpdate.class));
        assertEquals(ClaimRole.MEMBER, manager.role(bob, area()));
        assertEquals(List.of(builders), area().policy.person(bob.getStringUUID()).groups());
        assertEquals("invite_missing", answer(bob, invitation.invitationId(), true));
    }

    @Test
    void aNewInvitationReplacesThePendingOneAndUntrustOrAChangedAreaWithdrawsIt() {
        assertEquals("invite_sent", console("area", "here", "invite", "Carol", "member"));
        ClaimInvitationPayload first = last(carol, ClaimInvitationPayload.class);
        assertEquals("invite_sent", console("area", "here", "invite", "Carol", "manager"));
        ClaimInvitationPayload second = last(carol, ClaimInvitationPayload.class);
        assertEquals(new ClaimInvitationUpdate(first.invitationId(), "replaced"), last(carol, ClaimInvitationUpdate.class));
        assertEquals(ClaimRole.MANAGER, second.role());
        assertEquals("invite_missing", answer(carol, first.invitationId(), true));

        ClaimEntry c = area();
        ClaimSharingPayload.Snapshot roster = manager.sharing().process(alice, new ClaimSharingPayload(2,
                ClaimSharingPayload.Action.ROSTER, c.dimension, c.x, c.z, c.area, List.of(), "carol", 0,
                ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR, List.of(), null));
        ClaimSharingPayload.Player shown = roster.players().getFirst();
        assertTrue(shown.pending());
        assertEquals(ClaimRole.MANAGER, shown.offeredRole());

        assertEquals("updated", console("area", "here", "untrust", "Carol"));
        assertEquals(new ClaimInvitationUpdate(second.invitationId(), "withdrawn"),
                last(carol, ClaimInvitationUpdate.class));
        assertEquals("invite_missing", answer(carol, second.invitationId(), true));
        assertEquals(ClaimRole.VISITOR, manager.role(carol, area()));

        assertEquals("updated", console("area", "here", "group", "create", "Guests"));
        assertEquals("invite_sent", console("area", "here", "invite", "Carol", "member", "Guests"));
        ClaimInvitationPayload third = last(carol, ClaimInvitationPayload.class);
        assertEquals("updated", console("area", "here", "group", "Guests", "delete", "confirm"));
        assertEquals(new ClaimInvitationUpdate(third.invitationId(), "withdrawn"),
                last(carol, ClaimInvitationUpdate.class));
        assertEquals("invite_missing", answer(carol, third.invitationId(), false));
    }
}
