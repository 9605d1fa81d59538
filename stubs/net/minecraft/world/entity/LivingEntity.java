// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health = 20;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }

    /** Forge's LivingDamageEvent decides; no death here, health stops at 0. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0 || MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(this, source, amount))) return false;
        health = Math.max(0, health - amount);
        return true;
    }

    // Down to the first block that stops a fall; fails where there is none or no room.
    public boolean randomTeleport(double x, double y, double z, boolean broadcastTeleport) {
        Level level = level();
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!level.hasChunkAt(pos)) return false;
        while (pos.getY() > level.getMinY() && level.getBlockState(pos.relative(Direction.DOWN)).canBeReplaced()) pos = pos.relative(Direction.DOWN);
        if (pos.getY() <= level.getMinY() || !free(level.getBlockState(pos)) || !free(level.getBlockState(pos.relative(Direction.UP)))) return false;
        teleportTo(x, pos.getY(), z);
        return true;
    }

    private static boolean free(BlockState state) { return state.canBeReplaced() && !(state.getBlock() instanceof LiquidBlock); }
}
