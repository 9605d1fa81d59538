package dev.telreren.performance;

import net.minecraft.server.level.ServerLevel;

/** Tells automatic world saves apart, added to MinecraftServer by ServerAutosaveMixin. */
public interface WorldAutosaveContext {
    boolean telreRen$takeAutomaticChunkSave(ServerLevel level);
}
