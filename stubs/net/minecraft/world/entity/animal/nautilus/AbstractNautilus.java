// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class AbstractNautilus extends TamableAnimal {
    protected AbstractNautilus(EntityType<? extends AbstractNautilus> type, Level level) { super(type, level); }

    @Override public boolean isFood(ItemStack stack) { return stack.is(Items.COD); }
}
