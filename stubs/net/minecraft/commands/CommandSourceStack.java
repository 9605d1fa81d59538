// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, PermissionSet permissions) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public PermissionSet permissions() { return permissions; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }

    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else if (entity == null) server.sendSystemMessage(message);
    }
}
