// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.advancements.criterion;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Matches stacks of one of the items (any item when absent) holding at least minCount. */
public record ItemPredicate(Optional<Set<Holder<Item>>> items, int minCount) implements Predicate<ItemStack> {
    @Override
    public boolean test(ItemStack stack) {
        return items.map(set -> set.contains(stack.getItem().builtInRegistryHolder())).orElse(true) && stack.getCount() >= minCount;
    }
}
