package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

/**
 * Remembers which block or entity each menu was opened on, so that menus can be closed when their player loses
 * the right to use that block or entity (area rights or server rules changed).
 */
public final class ClaimMenuAccess {
    private record Source(BlockPos pos, Entity entity, ClaimPermission permission, int tick) {}

    private static final Map<ServerPlayer, Source> USED = new WeakHashMap<>();
    private static final Map<AbstractContainerMenu, Source> OPEN = new WeakHashMap<>();

    @SubscribeEvent
    public void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.level();
        USED.put(player, new Source(event.getPos(), null, ClaimProtection.blockPermission(level, event.getPos(),
                level.getBlockState(event.getPos())), player.tickCount));
    }

    @SubscribeEvent
    public void useEntity(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player) USED.put(player, new Source(null, event.getTarget(),
                ClaimProtection.entityPermission(event.getTarget(), event.getItemStack()), player.tickCount));
    }

    // A menu opened in the tick of a use belongs to what was used
    @SubscribeEvent
    public void open(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Source source = USED.remove(player);
        if (source != null && source.tick() == player.tickCount) OPEN.put(event.getContainer(), source);
    }

    /** Closes the menus whose players may no longer use the block or entity they were opened on. */
    public static void closeDenied(MinecraftServer server) {
        if (OPEN.isEmpty()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Source source = OPEN.get(player.containerMenu);
            if (source != null && !(source.entity() != null
                    ? ClaimAccessApi.may(player, player.level(), source.entity().blockPosition(), source.permission())
                    : ClaimProtectionHooks.containerAccess(player, player.level(), source.pos(), source.permission())))
                player.closeContainer();
        }
    }
}
