// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Each placement also fills Item.BY_BLOCK.
 */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() { return block; }
    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Sets the block, then posts Forge's EntityPlaceEvent: cancelled, the block is put back as it was. */
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // The block's default state is always placed, unlike Minecraft, which asks the block for
        // its placement state, such as facing.
        level.setBlock(pos, block.defaultBlockState(), 11);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, context.getPlayer()))) {
            level.setBlock(pos, snapshot.getState(), 3);
            return InteractionResult.FAIL;
        }
        // The stack shrinks even for a creative player, unlike Minecraft.
        context.getPlayer().getItemInHand(context.getHand()).shrink(1);
        return InteractionResult.SUCCESS;
    }
}
