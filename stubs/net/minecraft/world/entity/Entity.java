// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    // Every stand-in value output and input holds NBT, so Forge's data tag passes through as it is.
    private static final Codec<CompoundTag> FORGE_DATA = new Codec<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag tag) { return DataResult.success((T) tag.copy()); }
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T t) { return t instanceof CompoundTag tag ? DataResult.success(tag.copy()) : DataResult.error(() -> "Not a compound"); }
    };
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    protected UUID uuid = UUID.randomUUID();
    public int tickCount;
    private CompoundTag persistentData;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public void tick() { tickCount++; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(Vec3 pos) { position = pos; }
    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    /** The stand-in moves nothing by motion. */
    public void setDeltaMovement(Vec3 motion) {}
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Direction getDirection() { return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[(int) Math.floor(yRot / 90 + 0.5) & 3]; }
    /**
     * Always 0 in this stub, so the eye sits at the feet; Minecraft derives eye height from the
     * entity's dimensions and pose.
     */
    public float getEyeHeight() { return 0; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    /**
     * partialTick is ignored here, unlike Minecraft, which interpolates between the previous and
     * current rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = -Math.toRadians(yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Nothing rides here. */
    public void stopRiding() {}

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /** False: not hurt. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /**
     * LivingEntity in this stub does not override this, so a living entity at 0 health stays
     * alive; in Minecraft a living entity also needs health above 0.
     */
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() {
        removed = true;
        stopRiding();
        level.getAllEntities().remove(this);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public ProblemReporter.PathElement problemPath() { return () -> "entity " + uuid; }

    /**
     * Only position, Forge data and subclass data are written here; Minecraft also saves UUID,
     * motion and rotation, so a loaded entity here keeps its random UUID.
     */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(position.x, position.y, position.z));
        if (persistentData != null) output.store("ForgeData", FORGE_DATA, persistentData);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.read("Pos", Codec.DOUBLE.listOf()).ifPresent(p -> setPos(p.get(0), p.get(1), p.get(2)));
        persistentData = input.read("ForgeData", FORGE_DATA).orElse(null);
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
