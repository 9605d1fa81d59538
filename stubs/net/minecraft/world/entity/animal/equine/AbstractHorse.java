// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    public boolean isTamed() { return tamed; }
    @Override public boolean isFood(ItemStack stack) { return stack.is(Items.WHEAT); }
}
