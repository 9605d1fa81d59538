// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CandleCakeBlock extends Block {
    public CandleCakeBlock() { registerDefaultState(defaultBlockState().setValue(CampfireBlock.LIT, false)); }

    public static boolean canLight(BlockState state) { return state.getBlock() instanceof CandleCakeBlock && !state.getValue(CampfireBlock.LIT); }
}
