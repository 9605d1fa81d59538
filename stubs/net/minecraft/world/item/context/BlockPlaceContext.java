// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(player, hand, hitResult);
    }
    public BlockPlaceContext(UseOnContext context) { this(context.getPlayer(), context.getHand(), context.getPlayer().getItemInHand(context.getHand()), context.getHitResult()); }

    // The clicked block if it can be replaced, else the cell in front of the clicked face.
    @Override
    public BlockPos getClickedPos() {
        BlockPos clicked = super.getClickedPos();
        return getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(getClickedFace());
    }
}
