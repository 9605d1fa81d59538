/*
 * Reads SavedDataStorage's pendingWriteFuture field through a generated accessor, reached by
 * casting the storage to this interface.
 */
package dev.telreren.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SavedDataStorage.class)
public interface SavedDataStorageAccessor {
    @Accessor("pendingWriteFuture")
    CompletableFuture<?> telreRen$pendingWriteFuture();
}
