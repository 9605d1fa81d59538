// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

// One block tall here: a use opens or closes it.
public class DoorBlock extends Block {
    public static final Property<Boolean> OPEN = new Property<>("open", Boolean.class) {};

    public DoorBlock() { registerDefaultState(defaultBlockState().setValue(OPEN, false)); }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        level.setBlock(pos, state.setValue(OPEN, !state.getValue(OPEN)), 10);
        return InteractionResult.SUCCESS;
    }
}
