// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    /** Picked up unless Forge's EntityItemPickupEvent is cancelled; gone once all of it is in the inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || item.isEmpty() || MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) return;
        if (player.getInventory().add(item)) discard();
    }
}
