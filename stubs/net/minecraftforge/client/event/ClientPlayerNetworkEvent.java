// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.bus.EventBus;

public interface ClientPlayerNetworkEvent {
    record LoggingOut(LocalPlayer player, Connection connection) implements ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);
    }
}
