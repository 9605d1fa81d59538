// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class LiquidBlock extends Block {
    // Vanilla's FlowingFluid.spreadTo, here on the block: into the free cell beside, unless FluidPlaceBlockEvent is cancelled.
    public boolean spreadTo(Level level, BlockPos from, Direction direction) {
        BlockPos to = from.relative(direction);
        return level.getBlockState(to).canBeReplaced() && !(level.getBlockState(to).getBlock() instanceof LiquidBlock)
                && !MinecraftForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, to, from, defaultBlockState()))
                && level.setBlock(to, defaultBlockState(), 3);
    }
}
