/*
 * Holds back spawn preparation for a joining player until their player files are ready, routing
 * the start through a server-wide login queue. When smoothing is enabled, start stores the packet
 * sender and cancels. telreRen$tryQueue then offers the task with a still-pending check, a
 * readiness check and a resume action, and tick repeats the offer while it is not accepted. The
 * resume action replays start with telreRen$resuming set so the deferral is bypassed, and close
 * withdraws the task from the queue.
 */
package dev.telreren.mixin;

import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.PlayerJoinSmoothing;
import dev.telreren.performance.QueuedLogins;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PrepareSpawnTask.class)
abstract class SpawnPreparationQueueMixin {
    @Shadow @Final private MinecraftServer server;
    @Shadow @Final private NameAndId nameAndId;
    @Unique private Consumer<Packet<?>> telreRen$deferred;
    @Unique private boolean telreRen$resuming;
    @Unique private boolean telreRen$queued;
    @Unique private RuntimeException telreRen$failure;

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void telreRen$defer(Consumer<Packet<?>> connection, CallbackInfo ci) {
        // Without the resuming check, the replayed start would be deferred again and never run.
        if (telreRen$resuming || !PlayerJoinSmoothing.enabled(server)) return;
        telreRen$deferred = connection;
        telreRen$tryQueue();
        ci.cancel();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void telreRen$retry(CallbackInfoReturnable<Boolean> cir) {
        // A failure from the resumed start is stored and rethrown here, so it surfaces from the
        // task's own tick rather than inside the queue's callback.
        if (telreRen$failure != null) throw telreRen$failure;
        telreRen$tryQueue();
    }

    // Hands the deferred start to the login queue; it resumes once the player's files are ready.
    @Unique
    private void telreRen$tryQueue() {
        if (telreRen$deferred == null || telreRen$queued) return;
        // The result of offer is kept in telreRen$queued, so a refused offer is retried on the
        // next tick.
        telreRen$queued = ((QueuedLogins) server).telreRen$logins().offer(this,
                () -> telreRen$deferred != null,
                () -> ((AsyncPlayerStorage) server.getPlayerList().getPlayerIo())
                        .telreRen$playerFilesReady(nameAndId.id()),
                () -> {
                    Consumer<Packet<?>> sender = telreRen$deferred;
                    // Clearing the sender first makes the pending check report false and stops a
                    // repeat offer while start runs.
                    telreRen$deferred = null;
                    telreRen$queued = false;
                    telreRen$resuming = true;
                    try {
                        ((PrepareSpawnTask) (Object) this).start(sender);
                    } catch (RuntimeException failure) {
                        telreRen$failure = failure;
                    } finally {
                        telreRen$resuming = false;
                    }
                });
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void telreRen$cancel(CallbackInfo ci) {
        telreRen$deferred = null;
        telreRen$queued = false;
        ((QueuedLogins) server).telreRen$logins().remove(this);
    }
}
