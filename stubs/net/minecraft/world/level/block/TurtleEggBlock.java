// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TurtleEggBlock extends Block {
    /**
     * Vanilla spares sneaking entities and turtles and removes one egg, not all.
     */
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) { destroyEgg(level, state, pos, entity, 100); }

    private void destroyEgg(Level level, BlockState state, BlockPos pos, Entity entity, int chance) {
        if (entity instanceof LivingEntity && !level.isClientSide() && level.getRandom().nextInt(chance) == 0 && state.is(this)) level.destroyBlock(pos, false);
    }
}
