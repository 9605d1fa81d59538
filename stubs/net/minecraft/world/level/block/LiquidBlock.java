// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class LiquidBlock extends Block {
    // Vanilla's FlowingFluid.spreadTo, here on the block: into the free cell beside. Lava meeting water makes stone
    // there, the one flow that posts FluidPlaceBlockEvent (cancelled, nothing is made).
    public boolean spreadTo(Level level, BlockPos from, Direction direction) {
        BlockPos to = from.relative(direction);
        if (this == Blocks.LAVA && level.getBlockState(to).is(Blocks.WATER))
            return !MinecraftForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, to, from, Blocks.STONE.defaultBlockState()))
                    && level.setBlock(to, Blocks.STONE.defaultBlockState(), 3);
        return level.getBlockState(to).canBeReplaced() && !(level.getBlockState(to).getBlock() instanceof LiquidBlock)
                && level.setBlock(to, defaultBlockState(), 3);
    }
}
