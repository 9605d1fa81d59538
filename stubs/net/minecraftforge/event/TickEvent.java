// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public interface TickEvent {
    interface ServerTickEvent extends TickEvent {
        record Pre(BooleanSupplier haveTime, MinecraftServer server) implements ServerTickEvent {}
        record Post(BooleanSupplier haveTime, MinecraftServer server) implements ServerTickEvent {}
    }

    interface PlayerTickEvent extends TickEvent {
        record Post(Player player) implements PlayerTickEvent {}
    }

    interface ClientTickEvent extends TickEvent {
        record Post() implements ClientTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
