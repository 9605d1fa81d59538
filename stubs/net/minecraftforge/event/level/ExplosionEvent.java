// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ExplosionEvent {
    private final Level level;

    /**
     * Holds no Explosion, unlike Forge's event, which carries one.
     */
    public ExplosionEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    /** The explosion's own lists: what a listener removes is spared. */
    public static final class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;
        private final List<Entity> entities;

        public Detonate(Level level, List<BlockPos> blocks, List<Entity> entities) { super(level); this.blocks = blocks; this.entities = entities; }

        public List<BlockPos> getAffectedBlocks() { return blocks; }
        public List<Entity> getAffectedEntities() { return entities; }
    }
}
