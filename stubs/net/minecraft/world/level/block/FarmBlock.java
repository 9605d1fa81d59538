// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** Farmland: a fall onto it from over half a block may trample it to dirt, unless Forge's FarmlandTrampleEvent is cancelled. */
public class FarmBlock extends Block {
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        if (!level.isClientSide() && entity instanceof LivingEntity && level.getRandom().nextFloat() < fallDistance - 0.5
                && !MinecraftForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, pos, state, entity)))
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
    }
}
