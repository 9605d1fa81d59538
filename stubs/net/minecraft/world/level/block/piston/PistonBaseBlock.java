// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.piston;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.PistonEvent;

/** A piston's move (no head, no moving blocks in between): Forge's PistonEvent.Pre first, then the resolved line moves one block. */
public class PistonBaseBlock extends Block {
    public boolean moveBlocks(Level level, BlockPos pos, Direction facing, boolean extending) {
        if (MinecraftForge.EVENT_BUS.post(new PistonEvent.Pre(level, pos, facing,
                extending ? PistonEvent.PistonMoveType.EXTEND : PistonEvent.PistonMoveType.RETRACT))) return false;
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, extending);
        if (!resolver.resolve()) return false;
        Direction push = extending ? facing : facing.getOpposite();
        for (BlockPos broken : resolver.getToDestroy()) level.destroyBlock(broken, true);
        List<BlockState> moved = resolver.getToPush().stream().map(level::getBlockState).toList();
        for (BlockPos from : resolver.getToPush()) level.removeBlock(from, true);
        for (int i = moved.size() - 1; i >= 0; i--) level.setBlock(resolver.getToPush().get(i).relative(push), moved.get(i), 3);
        return true;
    }
}
