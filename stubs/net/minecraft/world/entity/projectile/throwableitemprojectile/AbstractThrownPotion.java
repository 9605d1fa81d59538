// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

// A water potion: fire at and beside the hit goes out, lit campfires and candles are doused.
public abstract class AbstractThrownPotion extends Projectile {
    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level) { super(type, level); }

    public void onHitBlock(BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        dowseFire(pos);
        dowseFire(hit.getBlockPos());
        for (Direction d : Direction.values()) if (d.getStepY() == 0) dowseFire(pos.relative(d));
    }

    private void dowseFire(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof BaseFireBlock) level().destroyBlock(pos, false);
        else if (state.hasProperty(CampfireBlock.LIT) && state.getValue(CampfireBlock.LIT)) level().setBlock(pos, state.setValue(CampfireBlock.LIT, false), 11);
    }
}
