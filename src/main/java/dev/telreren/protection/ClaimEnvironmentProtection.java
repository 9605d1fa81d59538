/*
 * Enforces claim rules and permissions on movement, spawning, fluids, pickups, mob loot, teleports
 * and raids through event listeners. Each player tick compares the player's block position with
 * the last remembered one. Crossing a chunk boundary into another claim area without ENTER puts
 * the player back at that position. The three spawn events and fresh level joins share
 * spawnAllowed. Listeners returning boolean answer true to cancel their event.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class ClaimEnvironmentProtection {
    private record LastPosition(ServerLevel level, Vec3 position) {}
    /**
     * Weak keys let entries for discarded player objects be collected; each stored position is the
     * last one where the player was allowed to be.
     */
    private final Map<ServerPlayer, LastPosition> positions = new WeakHashMap<>();

    @SubscribeEvent
    public void movement(TickEvent.PlayerTickEvent.Post e) {
        if (!(e.player() instanceof ServerPlayer p)) return;
        LastPosition prior = positions.get(p);
        BlockPos pos = p.blockPosition();
        // Positions are compared only within the same level; after a level change the new position
        // is simply recorded.
        if (prior != null && prior.level == p.level()) {
            BlockPos old = BlockPos.containing(prior.position);
            // Only chunk crossings are checked, using x >> 4 and z >> 4; for example, moving from
            // x=15 to x=16 changes chunk 0 to 1, while moves inside one chunk are never blocked.
            // Staying within one owner's same area also skips the permission check.
            if ((old.getX() >> 4 != pos.getX() >> 4 || old.getZ() >> 4 != pos.getZ() >> 4)
                    && !sameArea(p.level(), old, pos)
                    && !ClaimAccessApi.may(p, p.level(), pos, ClaimPermission.ENTER)) {
                // The player is dismounted first so they can be moved back even while riding.
                p.stopRiding();
                // Without a connection the player is moved directly instead of teleported.
                if (p.connection == null) p.setPos(prior.position);
                else p.teleportTo(prior.position.x, prior.position.y, prior.position.z);
                // Clearing velocity stops the same motion from carrying the player straight back,
                // and returning early keeps the earlier position as the remembered one.
                p.setDeltaMovement(Vec3.ZERO);
                return;
            }
        }
        positions.put(p, new LastPosition(p.level(), p.position()));
    }

    /**
     * Two chunks count as one area only when both are protected and share owner and area; an
     * unprotected side on either end returns false, so the ENTER check still runs.
     */
    private static boolean sameArea(ServerLevel level, BlockPos from, BlockPos to) {
        ClaimManager manager = ClaimManager.get(level.getServer());
        ClaimEntry fromClaim = manager.protectionAt(level, from.getX() >> 4, from.getZ() >> 4);
        ClaimEntry toClaim = manager.protectionAt(level, to.getX() >> 4, to.getZ() >> 4);
        return fromClaim != null && toClaim != null && fromClaim.owner.equals(toClaim.owner) && fromClaim.area.equals(toClaim.area);
    }

    /**
     * Forgetting the position on respawn, dimension change and logout keeps those jumps from being
     * treated as a move and undone.
     */
    @SubscribeEvent public void respawn(PlayerEvent.PlayerRespawnEvent e) { positions.remove(e.getEntity()); }
    @SubscribeEvent public void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { positions.remove(e.getEntity()); }
    @SubscribeEvent public void logout(PlayerEvent.PlayerLoggedOutEvent e) { positions.remove(e.getEntity()); }

    /**
     * Maps a spawn reason to the claim rule that governs it, split by whether the type is in the
     * monster category. Reasons with no rule, and a null reason, allow the spawn.
     */
    public static boolean spawnAllowed(ServerLevel level, EntityType<?> type, BlockPos pos, EntitySpawnReason reason) {
        if (reason == null) return true;
        boolean hostile = type.getCategory() == MobCategory.MONSTER;
        ClaimRule rule = switch (reason) {
            case NATURAL, CHUNK_GENERATION, STRUCTURE, JOCKEY, PATROL ->
                hostile ? ClaimRule.NATURAL_HOSTILE : ClaimRule.NATURAL_FRIENDLY;
            case SPAWNER, TRIAL_SPAWNER ->
                hostile ? ClaimRule.SPAWNER_HOSTILE : ClaimRule.SPAWNER_FRIENDLY;
            // Triggered spawns are ruled only for endermites and chickens, under the projectile
            // rules; other triggered types pass.
            case TRIGGERED -> type == EntityTypes.ENDERMITE ? ClaimRule.PROJECTILE_HOSTILE
                    : type == EntityTypes.CHICKEN ? ClaimRule.PROJECTILE_FRIENDLY : null;
            default -> null;
        };
        return rule == null || ClaimProtectionHooks.rule(level, pos, rule);
    }

    /**
     * Cancels fire placed by a fluid where fire spread is off, or a fluid crossing a claim border
     * from its source position where fluid crossing is off.
     */
    @SubscribeEvent
    public boolean fluidBlock(BlockEvent.FluidPlaceBlockEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return false;
        return (e.getNewState().getBlock() instanceof BaseFireBlock
                && !ClaimProtectionHooks.rule(level, e.getPos(), ClaimRule.FIRE_SPREAD))
                || !ClaimProtectionHooks.border(level, e.getLiquidPos(), e.getPos(), ClaimRule.FLUID_CROSSING);
    }

    @SubscribeEvent
    public void spawnPlacement(MobSpawnEvent.SpawnPlacementCheck e) {
        if (!spawnAllowed(e.getLevel().getLevel(), e.getEntityType(), e.getPos(), e.getSpawnReason()))
            e.setResult(Result.DENY);
    }

    @SubscribeEvent
    public void spawnPosition(MobSpawnEvent.PositionCheck e) {
        if (!spawnAllowed(e.getLevel().getLevel(), e.getEntity().getType(), e.getEntity().blockPosition(), e.getSpawnReason()))
            e.setResult(Result.DENY);
    }

    @SubscribeEvent
    public void finalizeSpawn(MobSpawnEvent.FinalizeSpawn e) {
        if (!spawnAllowed(e.getLevel().getLevel(), e.getEntity().getType(), e.getEntity().blockPosition(), e.getSpawnReason()))
            e.setSpawnCancelled(true);
    }

    @SubscribeEvent
    public boolean join(EntityJoinLevelEvent e) {
        // Entities loaded from disk are skipped, so only fresh joins are checked.
        if (e.loadedFromDisk() || !(e.getLevel() instanceof ServerLevel level)) return false;
        // A new mob is cancelled when the rule for its stored spawn reason is off at its position.
        if (e.getEntity() instanceof Mob mob && !spawnAllowed(level, mob.getType(), mob.blockPosition(), mob.getSpawnReason()))
            return true;
        // Raiders in an active raid are cancelled where the raid rule is off.
        return e.getEntity() instanceof Raider raider
                && raider.hasActiveRaid()
                && !ClaimProtectionHooks.rule(level, raider.blockPosition(), ClaimRule.RAIDS);
    }

    /**
     * Item and XP pickups are checked at the item's or orb's position, not the player's.
     */
    @SubscribeEvent
    public boolean pickup(EntityItemPickupEvent e) {
        return e.getEntity() instanceof ServerPlayer p
                && !ClaimAccessApi.may(p, p.level(), e.getItem().blockPosition(), ClaimPermission.ITEM_PICKUP);
    }

    @SubscribeEvent
    public boolean xp(PlayerXpEvent.PickupXp e) {
        return e.getEntity() instanceof ServerPlayer p
                && !ClaimAccessApi.may(p, p.level(), e.getOrb().blockPosition(), ClaimPermission.XP_PICKUP);
    }

    @SubscribeEvent
    public boolean loot(LivingDropsEvent e) {
        // Player drops are never affected; mob drops are cancelled where the mob loot rule is off.
        return !(e.getEntity() instanceof Player) && !ClaimProtectionHooks.rule(
                e.getEntity().level(), e.getEntity().blockPosition(), ClaimRule.MOB_LOOT);
    }

    @SubscribeEvent
    public boolean teleport(EntityTeleportEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return false;
        ClaimPermission right = e instanceof EntityTeleportEvent.EnderPearl ? ClaimPermission.ENDER_PEARLS
                : e instanceof EntityTeleportEvent.ChorusFruit ? ClaimPermission.CHORUS_FRUIT : null;
        // Only ender pearl and chorus fruit teleports are checked; other kinds pass.
        if (right == null) return false;
        BlockPos target = BlockPos.containing(e.getTargetX(), e.getTargetY(), e.getTargetZ());
        // Cancelled if the player lacks that right at either the start or the destination, or
        // lacks ENTER at the destination.
        return !ClaimAccessApi.may(p, p.level(), p.blockPosition(), right)
                || !ClaimAccessApi.may(p, p.level(), target, right)
                || !ClaimAccessApi.may(p, p.level(), target, ClaimPermission.ENTER);
    }

    @SubscribeEvent
    public boolean raidDamage(LivingDamageEvent e) {
        // Damage caused by a raider in an active raid is cancelled when raids are off at the
        // victim's position.
        return e.getSource().getEntity() instanceof Raider raider
                && raider.hasActiveRaid()
                && !ClaimProtectionHooks.rule(e.getEntity().level(), e.getEntity().blockPosition(), ClaimRule.RAIDS);
    }
}
