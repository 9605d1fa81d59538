// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);

    /**
     * Vanilla's default chest state also sets WATERLOGGED to false; this stub's chest has only
     * facing and type.
     */
    public ChestBlock() { registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE)); }

    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }
}
