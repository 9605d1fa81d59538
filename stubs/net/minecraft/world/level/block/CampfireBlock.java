// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class CampfireBlock extends Block implements EntityBlock {
    public static final Property<Boolean> LIT = new Property<>("lit", Boolean.class) {};

    public CampfireBlock() { registerDefaultState(defaultBlockState().setValue(LIT, true)); }

    /**
     * Checks only the lit state, unlike Minecraft, which also refuses a waterlogged campfire.
     */
    public static boolean canLight(BlockState state) { return state.getBlock() instanceof CampfireBlock && !state.getValue(LIT); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BlockEntity(pos, state); }
}
