// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;

    /**
     * No item stack is kept, unlike Minecraft's context, which carries the held stack and returns
     * it from getItemInHand.
     */
    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        level = player.level(); this.player = player; this.hand = hand; this.hitResult = hitResult;
    }

    public BlockPos getClickedPos() { return hitResult.getBlockPos(); }
    public Direction getClickedFace() { return hitResult.getDirection(); }
    public Level getLevel() { return level; }
    public InteractionHand getHand() { return hand; }
    public Player getPlayer() { return player; }
    protected BlockHitResult getHitResult() { return hitResult; }
    public Direction getHorizontalDirection() { return player == null ? Direction.NORTH : player.getDirection(); }
}
