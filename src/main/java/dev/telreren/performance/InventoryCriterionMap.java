package dev.telreren.performance;

import java.util.List;

import net.minecraft.advancements.criterion.ItemPredicate;
import net.minecraft.advancements.triggers.InventoryChangeTrigger;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class InventoryCriterionMap extends CandidateMap<PlayerAdvancements.TriggerInstanceKey, InventoryChangeTrigger.TriggerInstance, Item> {
    public InventoryCriterionMap() {
        super(16, InventoryCriterionMap::possible);
    }

    // A condition on exactly one item needs a non-empty changed stack (AIR) within its item set;
    // the others are matched against the whole inventory and always stay.
    private static boolean possible(InventoryChangeTrigger.TriggerInstance condition, Item changed) {
        List<ItemPredicate> items = condition.items();
        return items.size() != 1 || changed != Items.AIR
                && items.getFirst().items().map(set -> set.contains(changed.builtInRegistryHolder())).orElse(true);
    }
}
