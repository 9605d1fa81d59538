// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.criterion.ItemPredicate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    public void trigger(ServerPlayer player, Inventory inventory, ItemStack stack) {
        trigger(player, instance -> instance.matches(inventory, stack));
    }

    public record TriggerInstance(List<ItemPredicate> items) {
        /** One item condition looks at the changed stack only; several must each be met somewhere in the inventory. */
        public boolean matches(Inventory inventory, ItemStack changed) {
            if (items.isEmpty()) return true;
            if (items.size() == 1) return !changed.isEmpty() && items.getFirst().test(changed);
            List<ItemPredicate> remaining = new ArrayList<>(items);
            for (int slot = 0; slot < inventory.getContainerSize() && !remaining.isEmpty(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty()) remaining.removeIf(predicate -> predicate.test(stack));
            }
            return remaining.isEmpty();
        }
    }
}
