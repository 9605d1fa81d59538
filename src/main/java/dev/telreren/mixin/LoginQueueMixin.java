/*
 * Adds one login queue to each MinecraftServer, created with it and returned by telreRen$logins to
 * any code that casts the server to QueuedLogins.
 */
package dev.telreren.mixin;

import dev.telreren.performance.QueuedLogins;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(MinecraftServer.class)
abstract class LoginQueueMixin implements QueuedLogins {
    @Unique private final QueuedLogins.LoginQueue telreRen$loginQueue = new QueuedLogins.LoginQueue();

    @Override public QueuedLogins.LoginQueue telreRen$logins() { return telreRen$loginQueue; }
}
