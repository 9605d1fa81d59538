/*
 * Wires a land-claim feature to Forge networking through three payload channels: two optional
 * clientbound ones for invitations and their updates, and a main channel that carries both
 * directions. Serverbound handlers resolve the sending player, apply rate limits and permission
 * checks, run claim, rent, admin, area or policy logic, and pass each reply to a consumer that
 * usually sends it back to that player. Map requests refused by the rate limiter are parked per
 * player in PENDING_MAPS and replayed by flushRequests; the clear, cancel and transfer methods
 * drop those entries. Most claim actions finish with sync, which emits a claim snapshot followed
 * by loader, rent and safety snapshots.
 */
package dev.telreren.network;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRent;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimRole;
import dev.telreren.client.TelreRenClient;
import dev.telreren.server.ClaimAdminConfig;
import dev.telreren.server.ClaimAreaActions;
import dev.telreren.server.ClaimMapQuotes;
import dev.telreren.server.ClaimOperations;
import dev.telreren.server.ClaimPolicyActions;
import dev.telreren.server.ClaimVanillaMenus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.payload.PayloadFlow;
import net.minecraftforge.network.payload.PayloadProtocol;

public final class ClaimNetwork {
    /**
     * Largest chunk distance, checked separately on X and Z, between a request's center and the
     * player's current chunk. For example, a player in chunk X 10 sending centerX 300 gives 290 >
     * 256, and the request is rejected as too_far.
     */
    public static final int MAX_VIEW_DISTANCE = 256;
    /**
     * Holds a rate-limited map request together with its reply consumer, so a later replay answers
     * through the same path as the original call would have.
     */
    private record PendingMap(ClaimActionPayload packet, Consumer<CustomPacketPayload> reply) {}

    // Map requests held back by the rate limiter; replayed by flushRequests.
    private static final Map<ServerPlayer, PendingMap> PENDING_MAPS = new IdentityHashMap<>();
    /**
     * Main channel. It stays null until register runs, and supports treats null as "not
     * available".
     */
    private static Channel<CustomPacketPayload> CHANNEL;
    /**
     * Separate invitation channels at protocol version 1. Because they are optional, clients
     * without them can still connect; the senders then return false instead of sending.
     */
    private static Channel<CustomPacketPayload> INVITATIONS;
    private static Channel<CustomPacketPayload> INVITATION_UPDATES;

    private ClaimNetwork() {}

    /**
     * Must run before any send method is used, because it assigns all three channel fields. Every
     * clientbound handler hands the payload to the client receiver, while serverbound handlers act
     * on the sending player.
     */
    public static void register() {
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> invitations = ChannelBuilder.named(Identifier.fromNamespaceAndPath("better_claim", "invitations"))
                .networkProtocolVersion(1)
                .optional()
                .payloadChannel()
                .play()
                .clientbound();
        invitations.addMain(ClaimInvitationPayload.TYPE, ClaimInvitationPayload.STREAM_CODEC, (packet, context) -> client(packet));
        INVITATIONS = invitations.build();
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> invitationUpdates = ChannelBuilder.named(Identifier.fromNamespaceAndPath("better_claim", "invitation_updates"))
                .networkProtocolVersion(1)
                .optional()
                .payloadChannel()
                .play()
                .clientbound();
        invitationUpdates.addMain(ClaimInvitationUpdate.TYPE, ClaimInvitationUpdate.CODEC, (packet, context) -> client(packet));
        INVITATION_UPDATES = invitationUpdates.build();
        // The main channel has its own protocol version and is optional, so a connection is
        // allowed even when the other side lacks it; later sends check presence first.
        PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> protocol = ChannelBuilder.named(Identifier.fromNamespaceAndPath("better_claim", "main"))
                .networkProtocolVersion(31)
                .optional()
                .payloadChannel()
                .play();
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> clientbound = protocol.clientbound();
        clientbound.addMain(ClaimOpenMapPayload.TYPE, ClaimOpenMapPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimReservationPayload.TYPE, ClaimReservationPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimAddonCatalogPayload.TYPE, ClaimAddonCatalogPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimMapIdentityPayload.TYPE, ClaimMapIdentityPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimServerRulesPayload.TYPE, ClaimServerRulesPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimSharingPayload.Snapshot.TYPE, ClaimSharingPayload.Snapshot.CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimPolicySnapshotPayload.TYPE, ClaimPolicySnapshotPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimEntryTitlePayload.TYPE, ClaimEntryTitlePayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimAreaSnapshotPayload.TYPE, ClaimAreaSnapshotPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimSnapshotPayload.TYPE, ClaimSnapshotPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimPreviewPayload.TYPE, ClaimPreviewPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimResultPayload.TYPE, ClaimResultPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(AdminSnapshotPayload.TYPE, AdminSnapshotPayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ChunkLoaderStatePayload.TYPE, ChunkLoaderStatePayload.STREAM_CODEC, (packet, context) -> client(packet));
        clientbound.addMain(ClaimRentSnapshotPayload.TYPE, ClaimRentSnapshotPayload.STREAM_CODEC, (packet, context) -> client(packet));
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> serverbound = protocol.serverbound();
        // A null sender means the payload did not come from a player, so it is ignored. The rate
        // limit for rent is applied inside processRent, not here.
        serverbound.addMain(ClaimRentActionPayload.TYPE, ClaimRentActionPayload.STREAM_CODEC, (packet, context) -> {
            var player = context.getSender();
            if (player != null) processRent(player, packet, reply -> sendToPlayer(player, reply));
        });
        // Sharing requests are rate limited here in the handler, and the result of
        // sharing().process is sent straight back as the reply.
        serverbound.addMain(ClaimSharingPayload.TYPE, ClaimSharingPayload.CODEC, (packet, context) -> {
            var player = context.getSender();
            if (player != null && ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.ACTION)) {
                sendToPlayer(player, ClaimManager.get(player.level().getServer()).sharing().process(player, packet));
            }
        });
        // Policy and welcome actions are handed to their own classes with a reply consumer; this
        // handler applies no rate limit of its own.
        serverbound.addMain(ClaimPolicyActionPayload.TYPE, ClaimPolicyActionPayload.STREAM_CODEC, (packet, context) -> {
            var player = context.getSender();
            if (player != null) ClaimPolicyActions.process(player, packet, reply -> sendToPlayer(player, reply));
        });
        serverbound.addMain(ClaimWelcomeActionPayload.TYPE, ClaimWelcomeActionPayload.STREAM_CODEC, (packet, context) -> {
            var player = context.getSender();
            if (player != null) ClaimAreaActions.processWelcome(player, packet, reply -> sendToPlayer(player, reply));
        });
        serverbound.addMain(ClaimAreaActionPayload.TYPE, ClaimAreaActionPayload.STREAM_CODEC, (packet, context) -> {
            var player = context.getSender();
            if (player != null) processArea(player, packet, reply -> sendToPlayer(player, reply));
        });
        // Claim and admin actions go through method references that check the sender and then call
        // the public process methods.
        serverbound.addMain(ClaimActionPayload.TYPE, ClaimActionPayload.STREAM_CODEC, ClaimNetwork::handle);
        serverbound.addMain(AdminActionPayload.TYPE, AdminActionPayload.STREAM_CODEC, ClaimNetwork::handleAdmin);
        // Built only after both directions have their handlers registered, so the channel carries
        // the clientbound and serverbound payloads.
        CHANNEL = clientbound.build();
    }

    /**
     * Every clientbound payload on the three channels ends up in the same client receiver, which
     * tells them apart by type.
     */
    private static void client(CustomPacketPayload packet) {
        TelreRenClient.receive(packet);
    }

    /**
     * Drops the packet without error when supports returns false, so callers never need to check
     * channel presence themselves.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        if (supports(player, packet.type())) CHANNEL.send(packet, PacketDistributor.PLAYER.with(player));
    }

    public static void sendToServer(CustomPacketPayload packet) {
        if (supportsServer()) CHANNEL.send(packet, PacketDistributor.SERVER.noArg());
    }

    /**
     * Client-side check: false when there is no active connection or the server did not announce
     * the main channel.
     */
    public static boolean supportsServer() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && CHANNEL.isRemotePresent(connection.getConnection());
    }

    /**
     * Returns false when the player has no connection, the channel is unset or the client lacks
     * it, so the caller can fall back to another way of informing the player.
     */
    public static boolean sendInvitation(ServerPlayer player, ClaimInvitationPayload packet) {
        if (player.connection == null || INVITATIONS == null
                || !INVITATIONS.isRemotePresent(player.connection.getConnection())) {
            return false;
        }
        INVITATIONS.send(packet, PacketDistributor.PLAYER.with(player));
        return true;
    }

    public static boolean sendInvitationUpdate(ServerPlayer player, ClaimInvitationUpdate packet) {
        if (player.connection == null || INVITATION_UPDATES == null
                || !INVITATION_UPDATES.isRemotePresent(player.connection.getConnection())) {
            return false;
        }
        INVITATION_UPDATES.send(packet, PacketDistributor.PLAYER.with(player));
        return true;
    }

    /**
     * Non-admins get nothing. Admins whose client has the channel get a full admin snapshot;
     * everyone else gets the vanilla menu version.
     */
    public static void openAdmin(ServerPlayer player) {
        if (!isAdmin(player)) return;
        if (supports(player, AdminSnapshotPayload.TYPE)) send(player, AdminSnapshotPayload.current(true, true));
        else ClaimVanillaMenus.admin(player);
    }

    /**
     * Wraps the area action's reply so that each response is preceded by a fresh server-rules
     * payload. The client therefore always holds current rules before it handles the area result.
     */
    public static void processArea(
            ServerPlayer player, ClaimAreaActionPayload packet, Consumer<CustomPacketPayload> reply
    ) {
        ClaimAreaActions.process(player, packet, response -> {
            reply.accept(new ClaimServerRulesPayload(ClaimManager.get(player.level().getServer()).resolvedServerRules()));
            reply.accept(response);
        });
    }


    /**
     * An amount of 0 skips the deposit and only refreshes snapshots with status "ok". The snapshot
     * for the other rent type is sent first and the requested one last. When both use the same
     * currency, the other snapshot takes the requested snapshot's balance, so the client shows one
     * value for both.
     */
    public static void processRent(
            ServerPlayer player, ClaimRentActionPayload packet, Consumer<ClaimRentSnapshotPayload> reply
    ) {
        if (!ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.ACTION)) return;
        ClaimRent rent = ClaimManager.get(player.level().getServer()).rent(packet.rentType());
        var status = packet.amount() == 0 ? "ok" : rent.deposit(player, packet.amount());
        var otherType = packet.rentType().loaders()
                ? ClaimRentType.CLAIMS
                : ClaimRentType.LOADERS;
        var other = ClaimManager.get(player.level().getServer()).rent(otherType);
        var otherSnapshot = other.snapshot(player, 0, "ok");
        var snapshot = rent.snapshot(player, packet.requestId(), status);
        if (otherSnapshot.settings().currency().equals(snapshot.settings().currency())) {
            otherSnapshot = otherSnapshot.withBalance(snapshot.balance());
        }
        reply.accept(otherSnapshot);
        reply.accept(snapshot);
    }

    public static void send(ServerPlayer player, CustomPacketPayload packet) {
        sendToPlayer(player, packet);
    }

    /**
     * True only when the main channel exists, the player is connected and the client announced the
     * channel.
     */
    public static boolean supports(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return CHANNEL != null
                && player.connection != null
                && CHANNEL.isRemotePresent(player.connection.getConnection());
    }

    /**
     * Sends the map identity from the claim manager, so the client can tell which server map its
     * claim data belongs to.
     */
    public static void syncMapIdentity(ServerPlayer player) {
        sendToPlayer(player, new ClaimMapIdentityPayload(
                ClaimManager.get(player.level().getServer()).mapId()));
    }

    public static void syncServerRules(ServerPlayer player) {
        sendToPlayer(player, new ClaimServerRulesPayload(
                ClaimManager.get(player.level().getServer()).resolvedServerRules()));
    }

    public static void syncAddonCatalog(ServerPlayer player) {
        sendToPlayer(player, new ClaimAddonCatalogPayload(ClaimAddonRegistry.definitions()));
    }

    /**
     * Admin status here means having the gamemaster command permission.
     */
    private static boolean isAdmin(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static void handleAdmin(AdminActionPayload packet, CustomPayloadEvent.Context context) {
        if (context.getSender() instanceof ServerPlayer player) processAdmin(player, packet, reply -> sendToPlayer(player, reply));
    }

    /**
     * The rate limit is checked before the admin check, so requests from non-admins also use up
     * the limit. The reply is always a non-initial snapshot that carries whether the config change
     * was applied.
     */
    public static void processAdmin(
            ServerPlayer player, AdminActionPayload packet, Consumer<AdminSnapshotPayload> reply
    ) {
        if (!ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.ACTION)) return;
        if (!isAdmin(player)) return;
        var applied = ClaimAdminConfig.apply(player, packet);
        reply.accept(AdminSnapshotPayload.current(false, applied));
    }

    private static void handle(ClaimActionPayload packet, CustomPayloadEvent.Context context) {
        if (!(context.getSender() instanceof ServerPlayer player)) return;
        process(player, packet, reply -> sendToPlayer(player, reply));
    }

    /**
     * REQUEST (a map refresh) is limited under the MAP kind and every other action under ACTION. A
     * limited map request replaces any earlier pending one, so only the latest is replayed. A
     * limited non-map action is dropped. An accepted map request removes any pending entry, so a
     * stale one is not replayed later.
     */
    public static void process(
            ServerPlayer player, ClaimActionPayload packet, Consumer<CustomPacketPayload> reply
    ) {
        boolean map = packet.action() == ClaimActionPayload.Action.REQUEST;
        if (!ClaimRequestLimiter.allow(player, map ? ClaimRequestLimiter.Kind.MAP : ClaimRequestLimiter.Kind.ACTION)) {
            if (map) PENDING_MAPS.put(player, new PendingMap(packet, reply));
            return;
        }
        if (map) PENDING_MAPS.remove(player);
        processAccepted(player, packet, reply);
    }

    /**
     * Iterates over a copy of the keys, because entries are removed during the loop. Requests
     * belonging to another server are skipped, and a request that is still limited stays pending
     * for a later flush.
     */
    public static void flushRequests(MinecraftServer server) {
        for (var player : List.copyOf(PENDING_MAPS.keySet())) {
            var request = PENDING_MAPS.get(player);
            if (request == null || player.level().getServer() != server) continue;
            if (!ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.MAP)) continue;
            PENDING_MAPS.remove(player);
            processAccepted(player, request.packet, request.reply);
        }
    }

    /**
     * Forgets both the pending map request and the limiter state for a player.
     */
    public static void clear(ServerPlayer player) {
        PENDING_MAPS.remove(player);
        ClaimRequestLimiter.clear(player);
    }

    public static void cancelMap(ServerPlayer player) {
        PENDING_MAPS.remove(player);
    }

    /**
     * The original player's pending map request is discarded rather than moved, while the
     * rate-limiter state is carried over to the replacement player.
     */
    public static void transferPlayer(ServerPlayer original, ServerPlayer replacement) {
        cancelMap(original);
        ClaimRequestLimiter.transferPlayer(original, replacement);
    }

    /**
     * Clears only the players whose level belongs to this server, then resets the limiter's state
     * for that server.
     */
    public static void clear(MinecraftServer server) {
        for (var player : List.copyOf(PENDING_MAPS.keySet())) {
            if (player.level().getServer() == server) clear(player);
        }
        ClaimRequestLimiter.clear(server);
    }

    /**
     * Checks run in a fixed order: admin scope, dimension, distance, then the action itself. Each
     * failure replies through reject and skips sync. A reservation cancel, a preview or a failed
     * batch ownership check also return early.
     */
    private static void processAccepted(
            ServerPlayer player, ClaimActionPayload packet, Consumer<CustomPacketPayload> reply
    ) {
        if (packet.serverClaims() && !isAdmin(player)) {
            reject(packet, "admin_only", reply);
            return;
        }
        // The packet's dimension string must match the player's current dimension identifier
        // exactly.
        if (!packet.dimension().equals(player.level().dimension().identifier().toString())) {
            reject(packet, "wrong_dimension", reply);
            return;
        }
        int px = player.chunkPosition().x();
        int pz = player.chunkPosition().z();
        // The cast to long keeps the subtraction from overflowing when a packet sends extreme int
        // coordinates.
        if (Math.abs((long) packet.centerX() - px) > MAX_VIEW_DISTANCE
                || Math.abs((long) packet.centerZ() - pz) > MAX_VIEW_DISTANCE) {
            reject(packet, "too_far", reply);
            return;
        }
        var manager = ClaimManager.get(player.level().getServer());
        // Cancelling a reservation replies with a fixed status and then syncs at radius 16 around
        // the requested center.
        if (packet.action() == ClaimActionPayload.Action.CANCEL_RESERVATION) {
            manager.safety().cancel(player, "reservation_cancel");
            reply.accept(new ClaimResultPayload(packet.option(), "reservation_cancelled"));
            sync(player, packet.centerX(), packet.centerZ(), 16, reply);
            return;
        }
        // A claimed chunk must match the request's scope: server claims only when serverClaims is
        // set, player claims only when it is not. Unclaimed chunks pass this check.
        if (packet.action().batch() || packet.action().preview()) {
            for (var chunk : packet.chunks()) {
                var entry = manager.at(player.level(), chunk.x(), chunk.z());
                if (entry != null && entry.isServerClaim() != packet.serverClaims()) {
                    reject(packet, "owner_scope", reply);
                    return;
                }
            }
        }
        // The preview result is remembered for this player, so a later batch request can be
        // validated against the quote the client saw.
        if (packet.action().preview()) {
            List<ChunkPos> positions = ClaimMapQuotes.positions(packet);
            var preview = ClaimOperations.preview(
                            player, ClaimMapQuotes.action(packet.action()), positions, packet.serverClaims());
            ClaimMapQuotes.remember(player, packet, positions, preview);
            reply.accept(new ClaimPreviewPayload(
                            packet.option(), preview.status(), preview.cost(),
                            preview.after(), preview.payment())
            );
            return;
        }
        if (packet.action() != ClaimActionPayload.Action.REQUEST) {
            // Duplicates are found by comparing the set size with the list size. For example,
            // three chunks with two equal give a set of 2 against a list of 3, so the request is
            // invalid. An empty request or one with more than 64 chunks is invalid too.
            Set<ClaimActionPayload.Chunk> chunks = new HashSet<>(packet.chunks());
            if (chunks.isEmpty() || chunks.size() != packet.chunks().size() || chunks.size() > 64) {
                reject(packet, "invalid", reply);
                return;
            }
            // Actions that are not batch actions must name exactly one chunk.
            if (!packet.action().batch() && chunks.size() != 1) {
                reject(packet, "invalid", reply);
                return;
            }
            Component message = null;
            // A batch runs a new preview and validates it against the remembered quote. It
            // executes only when validation returns "ok". Otherwise the validation status becomes
            // both the message key and the result.
            if (packet.action().batch()) {
                var positions = ClaimMapQuotes.positions(packet);
                var action = ClaimMapQuotes.action(packet.action());
                var preview = ClaimOperations.preview(player, action, positions, packet.serverClaims());
                var status = ClaimMapQuotes.validate(player, packet, positions, preview);
                if (status.equals("ok")) {
                    status = ClaimOperations.execute(player, action, positions, packet.serverClaims());
                }
                message = Component.translatable("better_claim.message." + status);
                reply.accept(new ClaimResultPayload(packet.option(), status));
            } else {
            for (var claimPos : chunks) {
                // Trust actions are refused here with group_required. Any action not listed gives
                // null, which sends no result payload but still leads to sync.
                message = switch (packet.action()) {
                    case SET_RIGHT -> setRight(manager, player, claimPos, packet.option(), packet.value());
                    case RENAME -> manager.setName(player, claimPos.x(), claimPos.z(), packet.value());
                    case TRUST_MEMBER, TRUST_MANAGER ->
                            Component.translatable("better_claim.message.group_required");
                    case UNTRUST -> manager.untrustByName(player, claimPos.x(), claimPos.z(), packet.value());
                    case SET_ENTRY_TITLE, SET_ENTRY_SUBTITLE, TOGGLE_ENTRY_TITLE ->
                            updateEntryTitle(manager, player, claimPos, packet);
                    default -> null;
                };
                }
            }
            if (message != null && !packet.action().batch()) {
                // Recovers the status from the message's translation key. For example,
                // "better_claim.message.unclaimed" becomes "unclaimed"; a message that is not
                // translatable gives "invalid". Batch actions already replied above.
                String status = message.getContents() instanceof TranslatableContents contents
                        ? contents.getKey().replace("better_claim.message.", "") : "invalid";
                reply.accept(new ClaimResultPayload(packet.option(), status));
            }
        }
        // For REQUEST the option is the sync radius, clamped to 16..32: option 50 gives 32 and
        // option 0 gives 16. All other actions sync at radius 16.
        sync(player, packet.centerX(), packet.centerZ(), packet.action() == ClaimActionPayload.Action.REQUEST
                ? Math.clamp(packet.option(), 16, 32) : 16, reply);
    }

    /**
     * Previews are rejected with a zero-cost preview payload so the client's preview view receives
     * the status. Other actions get a plain result payload.
     */
    private static void reject(ClaimActionPayload packet, String status, Consumer<CustomPacketPayload> reply) {
        if (packet.action().preview()) reply.accept(new ClaimPreviewPayload(packet.option(), status, 0, 0));
        else reply.accept(new ClaimResultPayload(packet.option(), status));
    }

    /**
     * The option packs role and permission as role * 16 + permission. For example, option 19 gives
     * role 1 (MEMBER) and permission index 3. A negative option gives a negative remainder, so -1
     * fails with permissionIndex -1. Only the exact strings "true" and "false" are accepted as
     * value.
     */
    private static Component setRight(ClaimManager manager, ServerPlayer player,
            ClaimActionPayload.Chunk pos, int option, String value) {
        int roleIndex = option / 16;
        int permissionIndex = option % 16;
        if (roleIndex < 0 || roleIndex > 1 || permissionIndex < 0
                || permissionIndex >= ClaimPermission.values().length) {
            return Component.translatable("better_claim.message.invalid");
        }
        var role = roleIndex == 0 ? ClaimRole.VISITOR : ClaimRole.MEMBER;
        var permission = ClaimPermission.values()[permissionIndex];
        if (!value.equals("true") && !value.equals("false")) {
            return Component.translatable("better_claim.message.invalid");
        }
        var entry = manager.at(player.level(), pos.x(), pos.z());
        if (entry == null) return Component.translatable("better_claim.message.unclaimed");
        boolean enabled = Boolean.parseBoolean(value);
        return manager.setRight(player, pos.x(), pos.z(), role, permission, enabled);
    }

    /**
     * Only the field named by the action changes: the title, the subtitle, or the enabled flag,
     * which TOGGLE inverts. The other two keep the entry's current values. The boolean from
     * setEntryTitle chooses between updated and not_owner.
     */
    private static Component updateEntryTitle(
            ClaimManager manager,
            ServerPlayer player,
            ClaimActionPayload.Chunk pos,
            ClaimActionPayload packet
    ) {
        var entry = manager.at(player.level(), pos.x(), pos.z());
        if (entry == null) return Component.translatable("better_claim.message.unclaimed");
        boolean enabled = packet.action() == ClaimActionPayload.Action.TOGGLE_ENTRY_TITLE
                ? !entry.entryTitleEnabled
                : entry.entryTitleEnabled;
        String title = packet.action() == ClaimActionPayload.Action.SET_ENTRY_TITLE
                ? packet.value() : entry.entryTitle;
        String subtitle = packet.action() == ClaimActionPayload.Action.SET_ENTRY_SUBTITLE
                ? packet.value() : entry.entrySubtitle;
        return Component.translatable(manager.setEntryTitle(
                player, pos.x(), pos.z(), enabled, title, subtitle
        ) ? "better_claim.message.updated" : "better_claim.message.not_owner");
    }

    /**
     * Public shortcut that syncs at radius 16 and sends every payload directly to the player.
     */
    public static void sync(ServerPlayer player, int centerX, int centerZ) {
        sync(player, centerX, centerZ, 16, reply -> sendToPlayer(player, reply));
    }

    /**
     * Emits five payloads in order: the claim snapshot, the loader state, the claim rent, the
     * loader rent, and the safety snapshot for the same center and radius.
     */
    private static void sync(
            ServerPlayer player, int centerX, int centerZ, int radius, Consumer<CustomPacketPayload> reply
    ) {
        var manager = ClaimManager.get(player.level().getServer());
        var shown = new ArrayList<ClaimSnapshotPayload.ShownClaim>();
        for (var entry : manager.nearby(player.level(), centerX, centerZ, radius)) {
            // Keeps only the first ClaimPacketStrings.ENTRIES claims, in the order nearby returns
            // them, which bounds the snapshot size.
            if (shown.size() >= ClaimPacketStrings.ENTRIES) break;
            shown.add(ClaimSnapshotPayload.ShownClaim.from(entry, manager.role(player, entry)));
        }
        reply.accept(new ClaimSnapshotPayload(
                centerX,
                centerZ,
                player.chunkPosition().x(),
                player.chunkPosition().z(),
                player.level().dimension().identifier().toString(),
                manager.count(player.getUUID()),
                TelreRenConfig.MAX_CLAIMS.get(),
                TelreRenConfig.XP_COST.get(),
                ClaimManager.hasAdminBypass(player),
                isAdmin(player),
                manager.count(ClaimEntry.SERVER_OWNER),
                manager.loaderCount(ClaimEntry.SERVER_OWNER),
                List.copyOf(shown)
        ));
        reply.accept(ChunkLoaderStatePayload.current(manager.loaderCount(player.getUUID())));
        reply.accept(manager.rent().snapshot(player, 0, "ok"));
        reply.accept(manager.loaderRent().snapshot(player, 0, "ok"));
        reply.accept(manager.safety().snapshot(player, centerX, centerZ, radius));
    }
}
