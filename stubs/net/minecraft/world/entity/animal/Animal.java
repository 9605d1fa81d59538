// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends Mob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public abstract boolean isFood(ItemStack stack);

    /** Fed with its food (one is eaten). */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isFood(stack)) return InteractionResult.PASS;
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
