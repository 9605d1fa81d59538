// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.Result;

/** DENY: the mob may not change blocks; DEFAULT follows the mobGriefing game rule. */
public final class EntityMobGriefingEvent {
    private final Entity entity;
    private Result result = Result.DEFAULT;

    public EntityMobGriefingEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
}
