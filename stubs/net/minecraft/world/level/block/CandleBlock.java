// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CandleBlock extends Block {
    public CandleBlock() { registerDefaultState(defaultBlockState().setValue(CampfireBlock.LIT, false)); }

    public static boolean canLight(BlockState state) { return state.getBlock() instanceof CandleBlock && !state.getValue(CampfireBlock.LIT); }
}
