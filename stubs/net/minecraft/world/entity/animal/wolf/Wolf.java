// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }

    @Override public boolean isFood(ItemStack stack) { return stack.is(Items.BEEF); }

    // A bone tames a wild wolf at once here (vanilla: one try in three).
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !stack.is(Items.BONE)) return super.interact(player, hand);
        stack.shrink(1);
        tame(player);
        return InteractionResult.SUCCESS;
    }
}
