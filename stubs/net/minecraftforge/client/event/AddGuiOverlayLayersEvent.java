// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddGuiOverlayLayersEvent {
    public static final EventBus<AddGuiOverlayLayersEvent> BUS = EventBus.create(AddGuiOverlayLayersEvent.class);
    private final ForgeLayeredDraw layeredDraw;

    public AddGuiOverlayLayersEvent(ForgeLayeredDraw layeredDraw) { this.layeredDraw = layeredDraw; }

    public ForgeLayeredDraw getLayeredDraw() { return layeredDraw; }
}
