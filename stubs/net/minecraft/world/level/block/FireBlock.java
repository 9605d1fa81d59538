// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

// Vanilla's fire without ages: neighbours may burn away, fire spreads into air beside flammable blocks.
public class FireBlock extends BaseFireBlock {
    private final Map<Block, int[]> odds = new HashMap<>();

    public void setFlammable(Block block, int encouragement, int flammability) { odds.put(block, new int[] {encouragement, flammability}); }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Unlike vanilla, rain, humidity, the fire-tick game rule and fire age play no part here,
        // and the fire itself never burns out.
        for (Direction d : Direction.values()) checkBurnOut(level, pos.relative(d), d.getStepY() != 0 ? 250 : 300, random, 0, d.getOpposite());
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 4; dy++) {
            BlockPos target = pos.offset(dx, dy, dz);
            int n = (dx | dy | dz) == 0 ? 0 : getIgniteOdds(level, target);
            // Vanilla's spread chance also varies with difficulty.
            if (n > 0 && random.nextInt(dy > 1 ? dy * 100 : 100) <= (n + 54) / 30) level.setBlock(target, defaultBlockState(), 3);
        }
    }

    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        if (random.nextInt(chance) >= odds.getOrDefault(level.getBlockState(pos).getBlock(), new int[2])[1]) return;
        if (random.nextInt(age + 10) < 5) level.setBlock(pos, defaultBlockState(), 3);
        else level.removeBlock(pos, false);
    }

    private int getIgniteOdds(BlockState state) { return odds.getOrDefault(state.getBlock(), new int[2])[0]; }

    private int getIgniteOdds(LevelReader level, BlockPos pos) {
        int n = 0;
        if (level.isEmptyBlock(pos)) for (Direction d : Direction.values()) n = Math.max(getIgniteOdds(level.getBlockState(pos.relative(d))), n);
        return n;
    }
}
