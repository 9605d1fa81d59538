/*
 * Reads and sets values in an entity's persistent data: a player-kept compound and two origin
 * flags, one for projectiles and one for effect sources. The flags read as false when absent, and
 * these helpers can only set them, never clear them.
 */
package dev.telreren.claim;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class ClaimEntityData {
    private ClaimEntityData() {}

    public static CompoundTag data(Entity entity) {
        // Yields an empty compound when the key is absent.
        return entity.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
    }

    public static void data(Entity entity, CompoundTag data) {
        entity.getPersistentData().put("PlayerPersisted", data);
    }

    public static boolean safeProjectile(Entity entity) {
        return entity.getPersistentData().getBooleanOr("better_claim:safe_projectile_origin", false);
    }

    public static void markSafeProjectile(Entity entity) {
        entity.getPersistentData().putBoolean("better_claim:safe_projectile_origin", true);
    }

    public static boolean playerEffect(Entity entity) {
        return entity.getPersistentData().getBooleanOr("better_claim:player_effect_source", false);
    }

    public static void markPlayerEffect(Entity entity) {
        entity.getPersistentData().putBoolean("better_claim:player_effect_source", true);
    }
}
