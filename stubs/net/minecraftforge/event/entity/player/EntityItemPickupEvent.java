// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

public final class EntityItemPickupEvent extends PlayerEvent implements Cancellable {
    private final ItemEntity item;

    public EntityItemPickupEvent(Player player, ItemEntity item) { super(player); this.item = item; }

    public ItemEntity getItem() { return item; }
}
