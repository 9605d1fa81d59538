// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** A player breaking and using blocks and items, as vanilla with Forge's events: what a listener cancels doesn't happen. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getResult() == Result.DENY) return false;
        return level.destroyBlock(pos, true);
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(level, player, hand);
    }

    /** The block is used unless a listener denies it (useBlock), then the held item is used on it. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (event.getUseBlock() != Result.DENY) {
            InteractionResult used = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
            if (used != InteractionResult.PASS) return used;
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }
}
