// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }

    public void register(KeyMapping key) {
        options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        options.keyMappings[options.keyMappings.length - 1] = key;
    }
}
