/*
 * Tracks which claim area each server player stands in and reacts when it changes. On every player
 * tick, the stored chunk position skips the work until the player enters another chunk or
 * dimension. Then the claim there is looked up and the stored location replaced. An area change is
 * published to API listeners and, when the claim enables it, shown as an entry title. Logout
 * forgets the player, so a rejoin counts as a first sighting.
 */
package dev.telreren.claim;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimView;
import dev.telreren.network.ClaimEntryTitlePayload;
import dev.telreren.network.ClaimNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class ClaimEntryNotifier {
    private record Location(String dimension, int chunkX, int chunkZ, String area, ClaimView claim) {}
    private final Map<UUID, Location> previous = new HashMap<>();

    @SubscribeEvent
    public void playerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player)) return;

        String dimension = player.level().dimension().identifier().toString();
        int x = player.chunkPosition().x();
        int z = player.chunkPosition().z();
        Location previousLocation = previous.get(player.getUUID());
        if (previousLocation != null && previousLocation.dimension.equals(dimension)
                && previousLocation.chunkX == x && previousLocation.chunkZ == z) return;

        ClaimEntry claim = ClaimManager.get(player.level().getServer())
                .protectionAt(player.level(), x, z);
        // The area key combines owner and area name and is empty when unclaimed, so crossing
        // chunks inside one area keeps the key and shows nothing.
        String area = claim == null ? "" : claim.owner + ":" + claim.area;
        ClaimView view = claim == null ? null : ClaimView.from(claim);
        previous.put(player.getUUID(), new Location(dimension, x, z, area, view));
        // On a player's first sighting, only standing inside a claim counts as a change.
        boolean changedArea = previousLocation == null ? claim != null
                : !previousLocation.dimension.equals(dimension) || !previousLocation.area.equals(area);
        if (!changedArea) return;
        ClaimAccessApi.publishAreaTransition(player,
                previousLocation == null ? null : previousLocation.claim, view);
        if (claim == null || !claim.entryTitleEnabled) return;

        // The title falls back from the entry title to the claim name, then to the owner name.
        String title = claim.entryTitle.isBlank()
                ? (claim.name.isBlank() ? claim.ownerName : claim.name)
                : claim.entryTitle;
        if (ClaimNetwork.supports(player, ClaimEntryTitlePayload.TYPE)) {
            ClaimNetwork.send(player,
                    new ClaimEntryTitlePayload(title, claim.entrySubtitle, claim.welcomeStyle));
            return;
        }
        // Clients without the custom payload get vanilla title packets: fade-in 10, stay 60 and
        // fade-out 15 ticks. The subtitle goes first because the vanilla client shows a stored
        // subtitle only when a title arrives.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 15));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal(claim.entrySubtitle).withColor(claim.welcomeStyle.subtitle().color())));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal(title).withColor(claim.welcomeStyle.title().color())));
    }

    @SubscribeEvent public void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) { previous.remove(event.getEntity().getUUID()); }
}
