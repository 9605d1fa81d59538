/*
 * Client entry point for claim features. init() hooks key registration, the entry-title HUD layer,
 * the post-tick handler and a logout handler that clears client claim state. receive() dispatches
 * each incoming payload by type to the open screen, the entry-title overlay, the terrain disk
 * cache or ClaimClientState. The send overloads forward actions to the server after checking
 * client state. The tick handler drives the invitation queue, the title countdown, terrain capture
 * and the map key, and clears caches once the player is gone; enabled smoke-test hooks take over
 * the tick entirely.
 */
package dev.telreren.client;

import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimAddonCatalogPayload;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimEntryTitlePayload;
import dev.telreren.network.ClaimInvitationPayload;
import dev.telreren.network.ClaimInvitationUpdate;
import dev.telreren.network.ClaimMapIdentityPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimOpenMapPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimRentActionPayload;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimServerRulesPayload;
import dev.telreren.network.ClaimSharingPayload;
import dev.telreren.network.ClaimSnapshotPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;
import dev.telreren.performance.ClaimDevelopmentHooks;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;

public final class TelreRenClient {
    /**
     * Set when the development hook for the telreren.tcpSmoke property and the named class is
     * enabled.
     */
    private static final boolean TCP_TEST = ClaimDevelopmentHooks.enabled(
        "telreren.tcpSmoke", "dev.telreren.client.ClaimTcpSmoke");
    private static final boolean UI_TEST = ClaimDevelopmentHooks.enabled(
        "telreren.clientSmoke", "dev.telreren.client.ClaimClientSmokeTest");
    private static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
        Identifier.fromNamespaceAndPath("better_claim", "claims"));
    // 85 is the GLFW code of the U key
    private static final KeyMapping OPEN_MAP = new KeyMapping(
        "key.better_claim.map", 85, CATEGORY);

    public static void init() {
        RegisterKeyMappingsEvent.BUS.addListener(TelreRenClient::registerKeys);
        AddGuiOverlayLayersEvent.BUS.addListener(ClaimEntryTitleOverlay::register);
        TickEvent.ClientTickEvent.Post.BUS.addListener(TelreRenClient::tick);
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event -> ClaimClientState.clear());
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MAP);
    }

    public static void receive(CustomPacketPayload payload) {
        // Sharing snapshots go to whichever of the three sharing-aware screens is open, and are
        // dropped otherwise.
        if (payload instanceof ClaimSharingPayload.Snapshot sharing) {
            Screen openScreen = Minecraft.getInstance().gui.screen();
            if (openScreen instanceof ClaimSettingsScreen settings) {
                settings.sharing(sharing);
            } else if (openScreen instanceof ClaimSharingScreen screen) {
                screen.apply(sharing);
            } else if (openScreen instanceof ClaimPolicyScreen screen) {
                screen.applyFocus(sharing);
            }
            return;
        }
        if (payload instanceof ClaimInvitationPayload invitation) {
            ClaimInvitationScreen.receive(invitation);
            return;
        }
        if (payload instanceof ClaimInvitationUpdate update) {
            ClaimInvitationScreen.receive(update);
            return;
        }
        if (payload instanceof ClaimOpenMapPayload) {
            Minecraft.getInstance().gui.setScreen(new ClaimMapScreen());
            return;
        }
        // The four payload types above return before this hook runs, so the TCP test hook never
        // sees them.
        if (TCP_TEST) {
            ClaimDevelopmentHooks.invoke(
                "dev.telreren.client.ClaimTcpSmoke", "receive", payload);
        }
        if (payload instanceof ClaimRentSnapshotPayload rent) {
            ClaimClientState.applyRent(rent);
            return;
        }
        if (payload instanceof ClaimReservationPayload reservations) {
            ClaimClientState.applyReservations(reservations);
            return;
        }
        if (payload instanceof ClaimAddonCatalogPayload catalog) {
            // Client state is updated before the open policy screen is told that the catalog
            // changed.
            ClaimClientState.applyAddonCatalog(catalog);
            if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyScreen screen) {
                screen.catalogChanged();
            }
            return;
        }
        if (payload instanceof ClaimMapIdentityPayload identity) {
            // Tells the terrain disk cache which world it belongs to, using the world id sent by
            // the server.
            TerrainDiskCache.identify(identity.worldId());
            return;
        }
        if (payload instanceof ClaimServerRulesPayload rules) {
            // As with the catalog, state is updated first, and then the open policy screen gets
            // the same rules.
            ClaimClientState.applyServerRules(rules.rules());
            if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyScreen screen) {
                screen.applyServerRules(rules.rules());
            }
            return;
        }
        if (payload instanceof ClaimPolicySnapshotPayload snapshot) {
            // Policy snapshots reach only an open policy, reset or sharing screen; with none of
            // these open the snapshot is discarded.
            if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyScreen screen) {
                screen.apply(snapshot);
            } else if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyResetScreen screen) {
                screen.apply(snapshot);
            } else if (Minecraft.getInstance().gui.screen() instanceof ClaimSharingScreen screen) {
                screen.created(snapshot);
            }
            return;
        }
        if (payload instanceof ClaimEntryTitlePayload title) {
            ClaimEntryTitleOverlay.show(title);
            return;
        }
        if (payload instanceof ClaimAreaSnapshotPayload areas) {
            ClaimClientState.applyAreas(areas);
            return;
        }
        if (payload instanceof ClaimSnapshotPayload claims) {
            ClaimClientState.apply(claims);
            return;
        }
        if (payload instanceof ClaimPreviewPayload preview) {
            ClaimClientState.applyPreview(preview);
            return;
        }
        if (payload instanceof ClaimResultPayload result) {
            ClaimClientState.applyResult(result);
            return;
        }
        if (payload instanceof ChunkLoaderStatePayload loader) {
            ClaimClientState.applyLoading(loader);
            return;
        }
        if (payload instanceof AdminSnapshotPayload admin) {
            var minecraft = Minecraft.getInstance();
            // Handled as a queued client task through minecraft.execute. An open admin screen is
            // updated, and a new one is opened only when the snapshot asks for it. Payload types
            // not matched anywhere here are ignored.
            minecraft.execute(() -> {
                if (minecraft.gui.screen() instanceof ClaimAdminScreen screen) {
                    screen.applySnapshot(admin);
                } else if (admin.open()) {
                    minecraft.gui.setScreen(new ClaimAdminScreen(admin));
                }
            });
        }
    }

    private static void tick(TickEvent.ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        // In TCP test mode the hook replaces all normal tick work, including invitations and the
        // title countdown.
        if (TCP_TEST) {
            ClaimDevelopmentHooks.invoke(
                "dev.telreren.client.ClaimTcpSmoke", "tick", minecraft);
            return;
        }
        // UI test mode runs exactly one smoke test per tick, chosen by the rentUiTest and
        // rentAdminUiTest system properties, with the general client test as the fallback.
        if (UI_TEST) {
            if (Boolean.getBoolean("telreren.rentUiTest")) {
                ClaimDevelopmentHooks.invoke(
                    "dev.telreren.client.ClaimRentClientSmokeTest", "tick", minecraft);
            } else if (Boolean.getBoolean("telreren.rentAdminUiTest")) {
                ClaimDevelopmentHooks.invoke(
                    "dev.telreren.client.ClaimRentAdminClientSmokeTest", "tick", minecraft);
            } else {
                ClaimDevelopmentHooks.invoke(
                    "dev.telreren.client.ClaimClientSmokeTest", "tick", minecraft);
            }
            return;
        }
        // Runs on every tick, even without a player, so the overlay's own check can clear a title
        // once the player is gone.
        ClaimInvitationScreen.showNext(minecraft);
        ClaimEntryTitleOverlay.tick(minecraft);
        // Without a player the explored-terrain cache is cleared. Claim state and the disk cache
        // are cleared only when the connection is gone too, so a moment with no player but a live
        // connection keeps them.
        if (minecraft.player == null) {
            ExploredTerrainCache.clear();
            if (minecraft.getConnection() == null) {
                ClaimClientState.clear();
                TerrainDiskCache.disconnect();
            }
            return;
        }
        if (minecraft.level != null) {
            // Records explored terrain around the player's current chunk on every tick.
            ExploredTerrainCache.captureNearby(
                minecraft.level, minecraft.player.chunkPosition().x(),
                minecraft.player.chunkPosition().z());
        }
        // The loop drains every queued press in one tick; presses made while a screen is open, or
        // while the server lacks support, are consumed and ignored.
        while (OPEN_MAP.consumeClick()) {
            if (ClaimNetwork.supportsServer() && minecraft.gui.screen() == null) {
                minecraft.gui.setScreen(new ClaimMapScreen());
            }
        }
    }

    public static void send(ClaimActionPayload payload) {
        // Claim actions are stamped with the current dimension id, for example
        // "minecraft:overworld", and dropped when no level is loaded.
        if (Minecraft.getInstance().level != null) {
            ClaimNetwork.sendToServer(payload.inDimension(
                Minecraft.getInstance().level.dimension().identifier().toString()));
        }
    }

    public static void send(ClaimRentActionPayload payload) {
        // Rent actions need only a connection, not a loaded level.
        if (Minecraft.getInstance().getConnection() != null) {
            ClaimNetwork.sendToServer(payload);
        }
    }

    public static void send(AdminActionPayload payload) {
        // Admin actions are sent with no client-side check.
        ClaimNetwork.sendToServer(payload);
    }

    public static void send(ClaimAreaActionPayload payload) {
        // Area actions are dropped silently while no level is loaded.
        if (Minecraft.getInstance().level != null) {
            ClaimNetwork.sendToServer(payload);
        }
    }

    public static void send(ClaimWelcomeActionPayload payload) {
        // Uses the same level check as area actions.
        if (Minecraft.getInstance().level != null) {
            ClaimNetwork.sendToServer(payload);
        }
    }
}
