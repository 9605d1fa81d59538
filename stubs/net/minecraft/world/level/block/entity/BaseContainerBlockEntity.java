// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.state.BlockState;

public class BaseContainerBlockEntity extends BlockEntity implements MenuProvider {
    public BaseContainerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
