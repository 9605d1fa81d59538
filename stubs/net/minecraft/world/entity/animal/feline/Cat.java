// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) { super(type, level); }

    @Override public boolean isFood(ItemStack stack) { return stack.is(ItemTags.CAT_FOOD); }
}
