/*
 * Forge entry point for the better_claim mod; it hooks the claim subsystems into the server and
 * player lifecycle. The constructor registers networking, the server config, chunk-loading types
 * and the protection listeners. The subscribed methods then pass each server event to the
 * per-server ClaimManager, ClaimNetwork and the per-player menu state. Ticks drain queued logins
 * before the tick and flush network requests, async player writes and autosave after it. Stopping
 * clears queued logins and stops subsystems, and the later stopped event closes pending writes
 * before the manager is cleared.
 */
package dev.telreren;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.claim.ClaimChunkLoading;
import dev.telreren.claim.ClaimEntryNotifier;
import dev.telreren.claim.ClaimManager;
import dev.telreren.client.TelreRenClient;
import dev.telreren.command.ClaimCommands;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.ClaimDevelopmentHooks;
import dev.telreren.performance.IncrementalPlayerAutosave;
import dev.telreren.performance.PlayerJoinSmoothing;
import dev.telreren.performance.QueuedLogins;
import dev.telreren.performance.ServerClassPreparation;
import dev.telreren.protection.ClaimCombatProtection;
import dev.telreren.protection.ClaimEnvironmentProtection;
import dev.telreren.protection.ClaimMenuAccess;
import dev.telreren.protection.ClaimProtection;
import dev.telreren.server.ClaimConsole;
import dev.telreren.server.ClaimVanillaMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("better_claim")
public final class TelreRen {
    public static final String MOD_ID = "better_claim";


    /**
     * Runs once at mod construction. The optional fixture registration runs first, before
     * networking, config and listeners are set up.
     */
    public TelreRen(FMLJavaModLoadingContext context) {
        if (ClaimDevelopmentHooks.enabled("telreren.referenceLifecycleOnly", "dev.telreren.forgetest.ClaimAddonFixtures")) {
            ClaimDevelopmentHooks.invoke("dev.telreren.forgetest.ClaimAddonFixtures", "register");
        }
        context.getContainer();
        BusGroup bus = context.getModBusGroup();
        // Network registration happens here, before any login handler below can call the
        // ClaimNetwork sync methods.
        ClaimNetwork.register();
        // Client-only setup runs only when the physical side is the client, so a dedicated server
        // never touches client classes.
        if (FMLEnvironment.dist == Dist.CLIENT) TelreRenClient.init();
        ClaimChunkLoading.registerTypes(bus);
        context.registerConfig(ModConfig.Type.SERVER, TelreRenConfig.SPEC);
        // Registering this instance makes every @SubscribeEvent method below receive game events.
        // The fresh instances that follow each carry their own handlers.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new ClaimProtection());
        MinecraftForge.EVENT_BUS.register(new ClaimCombatProtection());
        MinecraftForge.EVENT_BUS.register(new ClaimEnvironmentProtection());
        MinecraftForge.EVENT_BUS.register(new ClaimEntryNotifier());
        MinecraftForge.EVENT_BUS.register(new ClaimMenuAccess());
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        ClaimCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(ServerAboutToStartEvent event) {
        // The empty default keeps equals null-safe, so only an explicit "verify" value triggers
        // the restore, and only when the hook class can be found.
        if ("verify".equals(System.getProperty("telreren.portPersistencePhase", ""))
                && ClaimDevelopmentHooks.find("dev.telreren.ClaimPortStress") != null) {
            ClaimDevelopmentHooks.invoke("dev.telreren.ClaimPortStress", "restorePersistenceSnapshot");
        }
        if (System.getProperty("telreren.restartPhase") != null
                && ClaimDevelopmentHooks.find("dev.telreren.forgetest.ClaimRestartTest") != null) {
            ClaimDevelopmentHooks.invoke("dev.telreren.forgetest.ClaimRestartTest", "restoreTestWorld");
        }
        // Freezing happens after both optional restore hooks, at the about-to-start stage, before
        // the server has finished starting.
        ClaimAddonRegistry.freeze();
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Stranded payments are recovered before the rent, loader-rent and sharing subsystems see
        // the login. After that the client receives map identity, the addon catalog and server
        // rules.
        if (event.getEntity() instanceof ServerPlayer player) { ClaimManager.get(player.level().getServer()).safety().recoverPayments(player); ClaimManager.get(player.level().getServer()).rent().login(player); ClaimManager.get(player.level().getServer()).loaderRent().login(player); ClaimManager.get(player.level().getServer()).sharing().login(player); ClaimNetwork.syncMapIdentity(player); ClaimNetwork.syncAddonCatalog(player); ClaimNetwork.syncServerRules(player); }
    }

    @SubscribeEvent
    public void serverStopped(ServerStoppedEvent event) {
        // The finally block means the per-server ClaimManager is always cleared, even if closing
        // writes throws. A null player list skips only the close.
        try {
            PlayerList players = event.getServer().getPlayerList();
            if (players != null) ((AsyncPlayerStorage) players.getPlayerIo()).telreRen$closeWrites();
        } finally {
            ClaimManager.clear(event.getServer());
        }
    }

    @SubscribeEvent
    public void serverStopping(ServerStoppingEvent event) {
        ((QueuedLogins) event.getServer()).telreRen$logins().clear(); ClaimManager.get(event.getServer()).safety().stop(); ClaimManager.get(event.getServer()).chunkLoading().stop();
    }

    @SubscribeEvent
    public void clonePlayer(PlayerEvent.Clone event) {
        // Menu, console and map state belong to the old entity and are dropped. Safety and network
        // state are then moved to the new entity.
        if (event.getOriginal() instanceof ServerPlayer previous) {
            ClaimConsole.clear(previous); ClaimVanillaMenus.clear(previous); ClaimNetwork.cancelMap(previous);
        }
        if (event.getOriginal() instanceof ServerPlayer previous && event.getEntity() instanceof ServerPlayer next) ClaimManager.get(previous.level().getServer()).safety().transferPlayer(previous, next);
        if (event.getOriginal() instanceof ServerPlayer previous && event.getEntity() instanceof ServerPlayer next) ClaimNetwork.transferPlayer(previous, next);
    }

    @SubscribeEvent
    public void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning reruns the same payment recovery as login, so payments held by the player
        // before death are restored.
        if (event.getEntity() instanceof ServerPlayer player) ClaimManager.get(player.level().getServer()).safety().recoverPayments(player);
    }

    @SubscribeEvent
    public void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Clears the same per-player state as logout, except that map work is only cancelled
        // rather than fully cleared. The reservation is then cancelled with the reason key
        // "reservation_cancel".
        if (event.getEntity() instanceof ServerPlayer player) { ClaimConsole.clear(player); ClaimVanillaMenus.clear(player); ClaimNetwork.cancelMap(player); }
        if (event.getEntity() instanceof ServerPlayer player) ClaimManager.get(player.level().getServer()).safety().cancel(player, "reservation_cancel");
    }

    @SubscribeEvent
    public void serverStarted(ServerStartedEvent event) {
        // Class preparation is optional and controlled by the server config; chunk loading is
        // refreshed once the server has fully started.
        if (TelreRenConfig.PREPARE_SERVER_CLASSES.get()) ServerClassPreparation.prepare();
        ClaimManager.get(event.getServer()).chunkLoading().refresh();
        if (ClaimDevelopmentHooks.enabled("telreren.auditParityTests", "dev.telreren.claim.ClaimAuditParityProbe")) ClaimDevelopmentHooks.invoke("dev.telreren.claim.ClaimAuditParityProbe", "run", event.getServer());
        if (ClaimDevelopmentHooks.enabled("telreren.rentPortTests", "dev.telreren.claim.ClaimRentPortProbe")) ClaimDevelopmentHooks.invoke("dev.telreren.claim.ClaimRentPortProbe", "run", event.getServer());
    }

    @SubscribeEvent
    public void serverTick(TickEvent.ServerTickEvent.Post event) {
        // Runs after each server tick. Network requests and pending player writes are flushed,
        // then autosave advances, then each claim subsystem ticks in a fixed order.
        ClaimNetwork.flushRequests(event.server());
        ((AsyncPlayerStorage) event.server().getPlayerList().getPlayerIo()).telreRen$drainWrites();
        ((IncrementalPlayerAutosave) event.server().getPlayerList()).telreRen$tickAutosave();
        ClaimManager.get(event.server()).chunkLoading().tick(); ClaimManager.get(event.server()).safety().tick(); ClaimManager.get(event.server()).rent().tick(); ClaimManager.get(event.server()).loaderRent().tick();
    }

    @SubscribeEvent
    public void beforeServerTick(TickEvent.ServerTickEvent.Pre event) {
        // With smoothing on, each tick drains at most 2 queued logins within a 5_000_000 budget.
        // With it off, both limits are the maximum values, so the whole queue drains.
        boolean smooth = PlayerJoinSmoothing.enabled(event.server()); ((QueuedLogins) event.server()).telreRen$logins().drain(smooth ? 2 : Integer.MAX_VALUE, smooth ? 5_000_000L : Long.MAX_VALUE);
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Fully clears the player's network state. The reservation cancel mirrors the one used on
        // dimension change.
        if (event.getEntity() instanceof ServerPlayer player) { ClaimConsole.clear(player); ClaimVanillaMenus.clear(player); ClaimNetwork.clear(player); }
        if (event.getEntity() instanceof ServerPlayer player) ClaimManager.get(player.level().getServer()).safety().cancel(player, "reservation_cancel");
    }
}
