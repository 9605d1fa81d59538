// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;

/** Forge's questions a mob asks before it changes blocks. */
public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    /** May the mob change blocks? DEFAULT follows the mobGriefing game rule (on here). */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Result.DENY;
    }

    /** May the mob break this block? */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        // The state is ignored here; Forge's own event carries it.
        return !MinecraftForge.EVENT_BUS.post(new LivingDestroyBlockEvent(entity, pos));
    }
}
