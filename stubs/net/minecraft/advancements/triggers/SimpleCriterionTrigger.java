// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T> implements CriterionTrigger<T> {
    /** Awards every listening criterion of the player whose condition passes the test. */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        Map<PlayerAdvancements.TriggerInstanceKey<T>, T> listeners = advancements.getOrCreateTriggerMapForType(this);
        List<PlayerAdvancements.TriggerInstanceKey<T>> matched = new ArrayList<>();
        for (Map.Entry<PlayerAdvancements.TriggerInstanceKey<T>, T> entry : listeners.entrySet())
            if (test.test(entry.getValue())) matched.add(entry.getKey());
        for (PlayerAdvancements.TriggerInstanceKey<T> key : matched) advancements.award(key.advancement(), key.criterion());
    }
}
