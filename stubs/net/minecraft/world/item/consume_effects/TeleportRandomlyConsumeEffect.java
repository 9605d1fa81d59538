// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item.consume_effects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

// Chorus fruit: up to 16 random targets in the diameter; Forge's ChorusFruit event may stop it.
public record TeleportRandomlyConsumeEffect(float diameter) {
    public TeleportRandomlyConsumeEffect() { this(16); }

    public boolean apply(Level level, ItemStack stack, LivingEntity entity) {
        for (int i = 0; i < 16; i++) {
            double x = entity.getX() + offset(level), z = entity.getZ() + offset(level);
            double y = Math.clamp(entity.getY() + offset(level), level.getMinY(), level.getMinY() + 383);
            entity.stopRiding();
            EntityTeleportEvent.ChorusFruit event = new EntityTeleportEvent.ChorusFruit(entity, x, y, z);
            if (MinecraftForge.EVENT_BUS.post(event)) return false;
            if (entity.randomTeleport(event.getTargetX(), event.getTargetY(), event.getTargetZ(), true)) return true;
        }
        return false;
    }

    private double offset(Level level) { return (level.getRandom().nextInt(1 << 16) / 65536.0 - 0.5) * diameter; }
}
