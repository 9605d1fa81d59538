// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) { super(player); this.hand = hand; this.pos = pos; this.face = face; }

    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return getEntity().getItemInHand(hand); }
    public BlockPos getPos() { return pos; }
    /** The clicked face; null where no block was clicked. */
    public Direction getFace() { return face; }
    /** What the interaction returns when a listener cancels it. */
    public InteractionResult getCancellationResult() { return cancellationResult; }
    public void setCancellationResult(InteractionResult result) { cancellationResult = result; }

    /**
     * Unlike Forge's RightClickBlock, this stub keeps only the useBlock result: there is no
     * useItem setting to stop the held item being used, and no hit vector to read back.
     */
    public static final class RightClickBlock extends PlayerInteractEvent implements Cancellable {
        private Result useBlock = Result.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) { super(player, hand, pos, hit.getDirection()); }

        /** DENY: the block is not used, the held item still is. */
        public Result getUseBlock() { return useBlock; }
        public void setUseBlock(Result useBlock) { this.useBlock = useBlock; }
    }

    public static final class RightClickItem extends PlayerInteractEvent implements Cancellable {
        public RightClickItem(Player player, InteractionHand hand) { super(player, hand, player.blockPosition(), null); }
    }

    public static final class EntityInteractSpecific extends PlayerInteractEvent implements Cancellable {
        private final Entity target;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) { super(player, hand, target.blockPosition(), null); this.target = target; }

        public Entity getTarget() { return target; }
    }
}
