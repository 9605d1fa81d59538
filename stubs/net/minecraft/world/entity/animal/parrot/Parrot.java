// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Parrot extends TamableAnimal {
    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }

    @Override public boolean isFood(ItemStack stack) { return stack.is(ItemTags.PARROT_FOOD); }
}
