// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** No rays: solid blocks (not obsidian) within the radius break, entities within twice it are hurt, as far as Forge's Detonate lists keep them. */
public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean breaksBlocks;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius, boolean breaksBlocks) {
        this.level = level; this.source = source; this.center = center; this.radius = radius; this.breaksBlocks = breaksBlocks;
    }

    public void explode() {
        List<BlockPos> blocks = new ArrayList<>();
        int r = breaksBlocks ? (int) Math.ceil(radius) : -1;
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            BlockPos pos = BlockPos.containing(center.x, center.y, center.z).offset(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (x * x + y * y + z * z <= radius * radius && !state.isAir() && !state.is(Blocks.OBSIDIAN) && !(state.getBlock() instanceof LiquidBlock)) blocks.add(pos);
        }
        List<Entity> entities = new ArrayList<>(level.getAllEntities().stream().filter(e -> e != source && distance(e) <= radius * 2).toList());
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blocks, entities));
        // Blocks are removed without drops and TNT is not primed, unlike Minecraft.
        blocks.forEach(pos -> level.removeBlock(pos, false));
        for (Entity entity : entities) {
            double impact = 1 - distance(entity) / (radius * 2);
            // Cover is ignored and no knockback is given, unlike Minecraft, which scales the
            // impact by the share of rays reaching the entity.
            entity.hurtServer(level, new DamageSource(DamageTypes.EXPLOSION, source), (float) ((impact * impact + impact) / 2 * 7 * radius * 2 + 1));
        }
    }

    private double distance(Entity entity) {
        Vec3 d = entity.position().add(center.scale(-1));
        return Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);
    }
}
