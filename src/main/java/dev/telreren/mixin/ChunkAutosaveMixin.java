/*
 * Uses mutable state shared by the injections. The saveAllChunks head hook fills
 * chunksToEagerlySave and sets the automatic flag. While the flag is set, saveChunksEagerly gets a
 * time-bounded supplier, and its wrapper records failed saves in a reusable rotation that receives
 * the set when the pass ends. The return hook clears the flag once the set is empty. The flag must
 * be set before the pass for the bound and the recording to apply.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.ChunkAutosaveRotation;
import dev.telreren.performance.WorldAutosaveContext;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Spreads automatic (non-flushing) chunk saves over ticks: the periodic save only queues
// accessed chunks for eager saving, and each eager pass over them runs on a short time budget.
// Flushing saves keep the vanilla behavior.
@Mixin(ChunkMap.class)
abstract class ChunkAutosaveMixin {
    // Time allowed for one automatic eager save pass.
    private static final long SAVE_BUDGET_NANOS = 2_000_000L;

    @Shadow @Final private ServerLevel level;
    @Shadow private Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap;
    @Shadow @Final private Long2LongMap nextChunkSaveTime;
    @Shadow @Final private LongSet chunksToEagerlySave;

    /**
     * True from an intercepted save until a pass leaves the eager set empty; it switches on both
     * the budget and the recording.
     */
    @Unique private boolean telreRen$automaticChunks;
    /**
     * Set only during the outermost automatic pass and null otherwise, so the wrapped
     * saveChunkIfNeeded records only then.
     */
    @Unique private ChunkAutosaveRotation telreRen$activeRotation;
    /**
     * At most one cleared rotation is kept for reuse.
     */
    @Unique private ChunkAutosaveRotation telreRen$spareRotation;
    /**
     * Counts nested saveChunksEagerly calls; only depth 0 may start a rotation.
     */
    @Unique private int telreRen$eagerDepth;

    // A non-flushing save taken by the autosave context is turned into queued eager saves.
    @Inject(method = "saveAllChunks", at = @At("HEAD"), cancellable = true)
    private void telreRen$queueAutomaticChunks(boolean flushLocks, CallbackInfo ci) {
        if (!flushLocks
            && TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.get()
            && ((WorldAutosaveContext) level.getServer()).telreRen$takeAutomaticChunkSave(level)) {
            nextChunkSaveTime.clear();
            // Queue every chunk accessed since the last save.
            for (ChunkHolder holder : visibleChunkMap.values()) {
                if (holder.wasAccessibleSinceLastSave()) {
                    // Positions are stored as packed long keys, the key form the set uses.
                    chunksToEagerlySave.add(holder.getPos().pack());
                }
            }
            // The flag is set only when something was queued, so an empty save leaves later passes
            // unbounded.
            telreRen$automaticChunks = !chunksToEagerlySave.isEmpty();
            // Cancelling skips the vanilla save for this call. A flushing or unclaimed save
            // instead reaches the reset below and runs normally.
            ci.cancel();
            return;
        }
        telreRen$automaticChunks = false;
    }

    // The outermost automatic eager pass records the chunks it could not save and hands
    // them to the rotation once the pass is over; the rotation object is reused.
    @WrapMethod(method = "saveChunksEagerly")
    private void telreRen$rotateDeferredChunks(
        BooleanSupplier hasTime, Operation<Void> original
    ) {
        ChunkAutosaveRotation previous = telreRen$activeRotation;
        ChunkAutosaveRotation activeRotation = null;
        // Recording needs a LongLinkedOpenHashSet. With any other set type the pass runs with the
        // budget but without a rotation.
        if (telreRen$eagerDepth == 0
            && telreRen$automaticChunks
            && chunksToEagerlySave instanceof LongLinkedOpenHashSet) {
            activeRotation = telreRen$spareRotation;
            telreRen$spareRotation = null;
            if (activeRotation == null) {
                activeRotation = new ChunkAutosaveRotation();
            }
        }
        telreRen$eagerDepth += 1;
        // A nested call stores its own null here, so inner saves never record into the outer
        // rotation. The finally block restores the outer value.
        telreRen$activeRotation = activeRotation;
        try {
            original.call(hasTime);
        } finally {
            // The nested finally restores depth and fields even if rotate throws.
            try {
                if (activeRotation != null) {
                    activeRotation.rotate(chunksToEagerlySave);
                }
            } finally {
                telreRen$activeRotation = previous;
                telreRen$eagerDepth -= 1;
                if (activeRotation != null) {
                    // The rotation is cleared before it is parked, so the next pass starts empty.
                    activeRotation.clear();
                    if (telreRen$spareRotation == null) {
                        telreRen$spareRotation = activeRotation;
                    }
                }
            }
        }
    }

    @WrapOperation(
        method = "saveChunksEagerly",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;saveChunkIfNeeded(Lnet/minecraft/server/level/ChunkHolder;J)Z"
        )
    )
    private boolean telreRen$rememberDeferredChunk(
        ChunkMap self, ChunkHolder holder, long now,
        Operation<Boolean> original
    ) {
        // Only saves that returned false are remembered, and only while an outermost automatic
        // pass is running.
        boolean saved = original.call(self, holder, now);
        if (!saved && telreRen$activeRotation != null) {
            telreRen$activeRotation.remember(holder.getPos().pack());
        }
        return saved;
    }

    // Automatic passes always allow the first save, then stop once the budget has run out.
    @ModifyVariable(method = "saveChunksEagerly", at = @At("HEAD"), argsOnly = true)
    private BooleanSupplier telreRen$boundedAutosave(BooleanSupplier haveTime) {
        if (!telreRen$automaticChunks) {
            return haveTime;
        }
        // The deadline is fixed once at method entry, so a pass gets 2 ms from its start, not per
        // chunk.
        long deadline = System.nanoTime() + SAVE_BUDGET_NANOS;
        return new BooleanSupplier() {
            // The first query returns true even when the budget is already spent, so every pass
            // makes progress.
            private boolean first = true;

            @Override
            public boolean getAsBoolean() {
                if (first) {
                    first = false;
                    return true;
                }
                return System.nanoTime() < deadline;
            }
        };
    }

    @Inject(method = "saveChunksEagerly", at = @At("RETURN"))
    private void telreRen$finishedAutomaticChunks(CallbackInfo ci) {
        // Once the queue has drained, later passes get the unmodified supplier and no rotation.
        if (chunksToEagerlySave.isEmpty()) {
            telreRen$automaticChunks = false;
        }
    }
}
