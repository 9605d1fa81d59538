// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(MinecraftServer server, Entity entity) {
        this.server = server;
        this.entity = entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * Every failure is sent in this stub, while Minecraft's sendFailure drops it when the source
     * is silent or does not accept failures.
     */
    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }

    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else if (entity == null) server.sendSystemMessage(message);
    }
}
