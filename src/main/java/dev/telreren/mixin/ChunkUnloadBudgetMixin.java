package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Limits chunk unload work in each tick to a 2ms budget. At least one operation always runs,
// and the budget is ignored when the unload backlog is large or during an explicit save-all.
@Mixin(ChunkMap.class)
abstract class ChunkUnloadBudgetMixin {
    private static final long UNLOAD_BUDGET_NANOS = 2_000_000L;

    @Shadow @Final private Queue<Runnable> unloadQueue;
    @Shadow @Final private LongSet toDrop;

    @Unique private boolean telreRen$budgeted;
    @Unique private long telreRen$deadline;
    @Unique private int telreRen$operations;
    @Unique private boolean telreRen$pressure;

    @WrapMethod(method = "tick")
    private void telreRen$tickBudget(BooleanSupplier haveTime, Operation<Void> original) {
        // Read once per tick, so a config change takes effect on the next tick.
        telreRen$budgeted = TelreRenConfig.SMOOTH_CHUNK_UNLOADS.get();
        telreRen$deadline = System.nanoTime() + UNLOAD_BUDGET_NANOS;
        telreRen$operations = 0;
        // A backlog this large is processed without the budget.
        telreRen$pressure = unloadQueue.size() + toDrop.size() > 8192;
        try {
            original.call(haveTime);
        } finally {
            // Cleared so that processUnloads calls outside tick run unbudgeted.
            telreRen$budgeted = false;
        }
    }

    @WrapMethod(method = "saveAllChunks")
    private void telreRen$completeExplicitSave(boolean flush, Operation<Void> original) {
        // Restores the earlier flag, so a save-all inside a tick leaves the rest of that tick
        // budgeted.
        boolean previousBudget = telreRen$budgeted;
        telreRen$budgeted = false;
        try {
            original.call(flush);
        } finally {
            telreRen$budgeted = previousBudget;
        }
    }

    @Unique
    private boolean telreRen$canWork() {
        // Zero operations lets the first unit of work run, so every tick makes progress.
        return !telreRen$budgeted
            || telreRen$pressure
            || telreRen$operations == 0
            || System.nanoTime() < telreRen$deadline;
    }

    // Stops handing out chunks scheduled for unloading once the budget, less a 1ms reserve,
    // is spent; the remaining chunks are left for a later tick.
    @WrapOperation(
        method = "processUnloads",
        at = @At(
            value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/longs/LongSet;iterator()Lit/unimi/dsi/fastutil/longs/LongIterator;"
        )
    )
    private LongIterator telreRen$scheduleInSlices(
        LongSet scheduled, Operation<LongIterator> original
    ) {
        LongIterator delegate = original.call(scheduled);
        if (!telreRen$budgeted) {
            return delegate;
        }
        return new LongIterator() {
            @Override
            public boolean hasNext() {
                // Stopping 1 ms before the deadline leaves time for the polled unloads. Chunks not
                // handed out stay in the set.
                return (!telreRen$budgeted
                        || telreRen$pressure
                        || telreRen$operations == 0
                        || System.nanoTime() < telreRen$deadline - 1_000_000L)
                    && delegate.hasNext();
            }

            @Override
            public long nextLong() {
                telreRen$operations += 1;
                return delegate.nextLong();
            }

            @Override
            public void remove() {
                // Delegated so that the caller's removals still reach the scheduled set.
                delegate.remove();
            }
        };
    }

    // Polling the unload queue yields nothing once the budget is spent.
    @WrapOperation(
        method = "processUnloads",
        at = @At(value = "INVOKE", target = "Ljava/util/Queue;poll()Ljava/lang/Object;")
    )
    private Object telreRen$unloadInSlices(
        Queue<?> queue, Operation<Object> original
    ) {
        // Null looks like an empty queue, so the caller stops and the rest stays queued.
        if (!telreRen$canWork()) {
            return null;
        }
        Object handled = original.call(queue);
        if (handled != null) {
            telreRen$operations++;
        }
        return handled;
    }

    // The time check passed to processUnloads also respects the budget.
    @ModifyVariable(
        method = "processUnloads",
        at = @At("HEAD"),
        argsOnly = true
    )
    private BooleanSupplier telreRen$optionalSaveBudget(BooleanSupplier haveTime) {
        // Combined with AND, so it can only shorten the caller's time and never extend it.
        return () -> haveTime.getAsBoolean()
            && (!telreRen$budgeted
                || telreRen$pressure
                || System.nanoTime() < telreRen$deadline);
    }
}
