/*
 * Decides on each call how saveDataTag writes level.dat. telreRen$saveAutomatic raises a flag for
 * the span of its saveDataTag call, and the wrapped saveLevelData then hands a copy of the tag to
 * a lazily created OrderedPlayerIo instead of writing it. Without the flag the write runs inline
 * after the queue is flushed. getDataTag, makeWorldBackup and close flush first too, and
 * telreRen$drainWorldWrites drains the queue.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.performance.AsyncWorldStorage;
import dev.telreren.performance.OrderedPlayerIo;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// level.dat of automatic saves: the tag is built on the server thread as usual, then a detached copy
// is written by one ordered background writer. Other writes, reads, backups and close wait for it.
@Mixin(LevelStorageSource.LevelStorageAccess.class)
abstract class WorldMetadataStorageMixin implements AsyncWorldStorage {
    /**
     * The one key that every level.dat submission uses.
     */
    @Unique private static final UUID telreRen$LEVEL_DAT = new UUID(0L, 0L);
    /**
     * Null until the first automatic save; while it is null, flushing and draining do nothing.
     */
    @Unique private OrderedPlayerIo telreRen$worldWrites;
    /**
     * Reset in a finally block, so an exception during saving cannot leave later manual saves
     * routed to the queue.
     */
    @Unique private boolean telreRen$automatic;

    @Override
    public void telreRen$drainWorldWrites() {
        if (telreRen$worldWrites != null) telreRen$worldWrites.drain();
    }

    @Override
    public void telreRen$saveAutomatic(WorldData data, UUID singleplayer) {
        telreRen$automatic = true;
        try {
            ((LevelStorageSource.LevelStorageAccess) (Object) this).saveDataTag(data, singleplayer);
        } finally {
            telreRen$automatic = false;
        }
    }

    @WrapOperation(method = "saveDataTag(Lnet/minecraft/world/level/storage/WorldData;Ljava/util/UUID;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;saveLevelData(Lnet/minecraft/nbt/CompoundTag;)V"))
    private void telreRen$writeLevelData(LevelStorageSource.LevelStorageAccess storage, CompoundTag tag,
            Operation<Void> original) {
        if (!telreRen$automatic) {
            // Flushing first keeps a queued automatic snapshot from being written after this newer
            // manual one.
            telreRen$awaitWorldWrites();
            original.call(storage, tag);
            return;
        }
        // The last constructor argument is 16L << 20, that is 16,777,216.
        if (telreRen$worldWrites == null) telreRen$worldWrites = new OrderedPlayerIo("level.dat", 1, 4, 16L << 20);
        // CompoundTag.copy is deep, so changes the server thread later makes to tag do not reach
        // the queued write.
        CompoundTag snapshot = tag.copy();
        telreRen$worldWrites.submit(telreRen$LEVEL_DAT, Integer.toUnsignedLong(snapshot.sizeInBytes()),
                () -> original.call(storage, snapshot), () -> { });
    }

    @Inject(method = {"getDataTag", "makeWorldBackup"}, at = @At("HEAD"))
    private void telreRen$beforeRead(CallbackInfoReturnable<?> cir) {
        telreRen$awaitWorldWrites();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void telreRen$beforeClose(CallbackInfo ci) {
        telreRen$awaitWorldWrites();
    }

    @Unique
    private void telreRen$awaitWorldWrites() {
        if (telreRen$worldWrites != null) telreRen$worldWrites.flush();
    }
}
