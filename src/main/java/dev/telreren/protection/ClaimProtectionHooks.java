package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;

/** Compact helpers called by Mixins; they isolate claim policy from vanilla method internals. */
public final class ClaimProtectionHooks {
    private ClaimProtectionHooks() {}

    /** Server-wide claim rule at the position; always allowed outside server levels. */
    public static boolean rule(Level level, BlockPos pos, ClaimRule rule) {
        // Client levels always pass, so only the server enforces claim rules.
        return !(level instanceof ServerLevel serverLevel) || ClaimManager.get(serverLevel.getServer()).rule(serverLevel, pos, rule);
    }

    /** Permission check for the acting player. Projectiles act as their owning player. */
    public static boolean access(Entity entity, Level level, BlockPos pos, ClaimPermission permission) {
        // A projectile with no owner stays the actor. Any actor that is not a server player
        // passes, so only players are limited by permissions.
        if (!(level instanceof ServerLevel serverLevel)) return true; Entity actor = entity instanceof Projectile projectile && projectile.getOwner() != null ? projectile.getOwner() : entity;
        return !(actor instanceof ServerPlayer player) || ClaimAccessApi.may(player, serverLevel, pos, permission);
    }

    /** The other half of a double chest or bed must pass the same access rule. */
    public static boolean containerAccess(ServerPlayer player, ServerLevel level, BlockPos pos, ClaimPermission permission) {
        if (!ClaimAccessApi.may(player, level, pos, permission)) return false;
        // Breaking one bed half also needs access at the other half. A chest partner is checked
        // only for CHESTS, and other permissions check just the one position.
        BlockPos partner = permission == ClaimPermission.CHESTS ? chestPartner(level, pos)
                : permission == ClaimPermission.BEDS || permission == ClaimPermission.BREAK ? bedPartner(level, pos) : null;
        return partner == null || ClaimAccessApi.may(player, level, partner, permission);
    }

    /** Border rule for containers; both halves of a double chest are checked on each side. */
    public static boolean containerBorder(Level level, BlockPos from, BlockPos to, ClaimRule rule) {
        if (!(level instanceof ServerLevel)) return true;
        if (!border(level, from, to, rule)) return false;
        BlockPos source = chestPartner(level, from);
        BlockPos target = chestPartner(level, to);
        // Every source half is paired with every target half. For example, a chest spanning chunks
        // 0 and 1 feeding a chest spanning chunks 2 and 3 gives four crossings, and all must pass.
        return (source == null || border(level, source, to, rule)) && (target == null || border(level, from, target, rule))
                && (source == null || target == null || border(level, source, target, rule));
    }

    /** Returns the other half of a bed, or the adjacent position if its chunk is not loaded. */
    private static BlockPos bedPartner(Level level, BlockPos pos) {
        // The chunk is checked first so block state is only ever read from loaded chunks.
        if (!level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return null;
        Direction facing = state.getValue(BedBlock.FACING);
        BedPart part = state.getValue(BedBlock.PART);
        // FACING points from foot to head, so the foot looks forward and the head looks backward.
        BlockPos other = pos.relative(part == BedPart.FOOT ? facing : facing.getOpposite());
        // An unloaded neighbour cannot be checked, so its position is returned as if it were the
        // partner and access is checked there too.
        if (!level.hasChunkAt(other)) return other;
        BlockState neighbor = level.getBlockState(other);
        // The neighbour counts only if it is the same bed block with the same facing and the other
        // part. Otherwise no partner is returned.
        return neighbor.is(state.getBlock()) && neighbor.getValue(BedBlock.FACING) == facing && neighbor.getValue(BedBlock.PART) != part ? other : null;
    }

    /** Returns the other half of a double chest, or the adjacent position if its chunk is not loaded. */
    private static BlockPos chestPartner(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return null;
        BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
        // The unloaded neighbour is treated as the partner, as with beds.
        if (!level.hasChunkAt(other)) return other;
        BlockState neighbor = level.getBlockState(other);
        // A LEFT half pairs only with a RIGHT half that has the same block and facing.
        return neighbor.is(state.getBlock()) && neighbor.getValue(ChestBlock.FACING) == state.getValue(ChestBlock.FACING)
                && neighbor.getValue(ChestBlock.TYPE) == state.getValue(ChestBlock.TYPE).getOpposite() ? other : null;
    }

    /** Crossing chunks is allowed within the same claim; otherwise every claimed side must allow the rule. */
    public static boolean border(Level level, BlockPos from, BlockPos to, ClaimRule rule) {
        // >> 4 is floor division by 16, so negative coordinates map correctly: x = -1 and x = -16
        // are both chunk -1, and x = -17 is chunk -2. Moves inside one chunk always pass.
        if (!(level instanceof ServerLevel serverLevel) || from.getX() >> 4 == to.getX() >> 4 && from.getZ() >> 4 == to.getZ() >> 4) return true;
        ClaimManager manager = ClaimManager.get(serverLevel.getServer());
        ClaimEntry fromClaim = manager.protectionAt(serverLevel, from.getX() >> 4, from.getZ() >> 4);
        ClaimEntry toClaim = manager.protectionAt(serverLevel, to.getX() >> 4, to.getZ() >> 4);
        // Two chunks of the same owner's same area pass. The same owner with different areas still
        // goes through the rule check.
        if ((fromClaim == null && toClaim == null) || fromClaim != null && toClaim != null && fromClaim.owner.equals(toClaim.owner) && fromClaim.area.equals(toClaim.area)) return true;
        // An unclaimed side needs no rule. Each claimed side must allow it.
        return (fromClaim == null || manager.serverRules().allows(fromClaim, rule)) && (toClaim == null || manager.serverRules().allows(toClaim, rule));
    }

    /** Pressure plates and tripwires differ, while players still need normal interaction access. */
    public static boolean trigger(Entity entity, Level level, BlockPos pos, boolean tripwire) {
        if (entity instanceof ServerPlayer) return access(entity, level, pos, tripwire ? ClaimPermission.TRIPWIRE : ClaimPermission.PRESSURE_PLATES);
        // Non-player living entities use the MOB rules, and every other entity uses the OTHER
        // rules.
        return rule(level, pos, tripwire ? entity instanceof LivingEntity ? ClaimRule.MOB_TRIPWIRE : ClaimRule.OTHER_TRIPWIRE
                : entity instanceof LivingEntity ? ClaimRule.MOB_PRESSURE_PLATES : ClaimRule.OTHER_PRESSURE_PLATES);
    }

    /** Player-fired projectiles need the owner's access; other projectiles are blocked in claimed chunks. */
    public static boolean projectile(Entity projectile, Level level, BlockPos pos, boolean target) {
        if (projectile instanceof Projectile actual && actual.getOwner() instanceof ServerPlayer)
            return access(projectile, level, pos, target ? ClaimPermission.PROJECTILE_TARGETS : ClaimPermission.PROJECTILE_BUTTONS);
        // Ownerless, mob-fired or non-projectile entities pass only where the position is
        // unclaimed.
        return !(level instanceof ServerLevel serverLevel) || !ClaimAccessApi.isClaimed(serverLevel, pos);
    }

    /** Projectile block interactions use the firing player's access; ownerless ones are blocked in claimed chunks. */
    public static boolean projectileBlockAccess(Projectile projectile, Level level, BlockPos pos, ClaimPermission permission) {
        if (!(level instanceof ServerLevel serverLevel)) return true;
        return projectile.getOwner() instanceof ServerPlayer player ? ClaimAccessApi.may(player, serverLevel, pos, permission)
                : !ClaimAccessApi.isClaimed(serverLevel, pos);
    }

    /** Players need portal access, while other entities follow the mob or other portal rule. */
    public static boolean portal(Entity entity, Level level, BlockPos pos) {
        // Non-living entities fall under OTHER_PORTALS.
        return entity instanceof ServerPlayer ? access(entity, level, pos, ClaimPermission.PORTALS)
                : rule(level, pos, entity instanceof LivingEntity ? ClaimRule.MOB_PORTALS : ClaimRule.OTHER_PORTALS);
    }
}
