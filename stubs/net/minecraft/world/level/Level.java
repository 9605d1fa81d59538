// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> heights = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    /**
     * Fixed for every dimension, unlike Minecraft, where it comes from the dimension type, as 0 in
     * the nether.
     */
    public int getMinY() { return -64; }
    /**
     * Every chunk counts as loaded here.
     */
    public boolean hasChunk(int x, int z) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    /** One above the column's highest block (WORLD_SURFACE: any but air), else the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) { return heights.getOrDefault(ChunkPos.pack(x, z), getMinY()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * The flags are ignored: no neighbour updates, client sync or onPlace and onRemove callbacks
     * run, unlike Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        long column = ChunkPos.pack(pos.getX(), pos.getZ());
        int top = getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
        if (!state.isAir() && pos.getY() >= top) heights.put(column, pos.getY() + 1);
        else if (state.isAir() && top == pos.getY() + 1) {
            while (top > getMinY() && getBlockState(new BlockPos(pos.getX(), top - 1, pos.getZ())).isAir()) top--;
            heights.put(column, top);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntity entity = block.newBlockEntity(pos, state);
                entity.setLevel(this);
                blockEntities.put(pos, entity);
            }
        }
        return true;
    }
    /**
     * Always leaves air and ignores isMoving, unlike Minecraft, which leaves the block's fluid
     * behind.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    /**
     * Drops one stack of the block's own item, not loot table drops as Minecraft does, and plays
     * no break effect.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (dropBlock && state.getBlock().asItem() != Items.AIR)
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(state.getBlock().asItem())));
        return !state.isAir() && removeBlock(pos, false);
    }

    /** Forge's EntityJoinLevelEvent decides; a cancelled entity is not added. */
    public boolean addFreshEntity(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }
    public Entity getEntity(UUID id) { return entities.get(id); }
    public Collection<Entity> getAllEntities() { return entities.values(); }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    // Steps of 1/64 block; liquids stop the ray unless the context passes fluids.
    public BlockHitResult clip(ClipContext context) {
        // Any non-air block counts as a full cube and the block mode is ignored, unlike Minecraft,
        // which tests each block's shape; every fluid mode but NONE stops at any liquid.
        Vec3 from = context.getFrom(), ray = context.getTo().add(from.scale(-1));
        int steps = (int) (Math.sqrt(ray.x * ray.x + ray.y * ray.y + ray.z * ray.z) * 64) + 1;
        BlockPos last = BlockPos.containing(from);
        Direction face = Direction.UP;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(ray.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            for (Direction d : Direction.values()) if (pos.relative(d).equals(last)) face = d;
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof LiquidBlock ? context.fluid != ClipContext.Fluid.NONE : !state.isAir())
                return new BlockHitResult(at, face, pos, false);
            last = pos;
        }
        return BlockHitResult.miss(context.getTo(), face, BlockPos.containing(context.getTo()));
    }
}
