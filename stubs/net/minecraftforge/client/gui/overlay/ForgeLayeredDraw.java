// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD's layers in one list (the stand-in has vanilla's title layer alone, drawing nothing: titles stay packets). */
public final class ForgeLayeredDraw {
    public static final Identifier POST_SLEEP_STACK = Identifier.fromNamespaceAndPath("forge", "post_sleep");
    public static final Identifier TITLE_OVERLAY = Identifier.withDefaultNamespace("title");
    private final List<Identifier> order = new ArrayList<>(List.of(TITLE_OVERLAY));
    private final Map<Identifier, Layer> layers = new HashMap<>();

    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    public ForgeLayeredDraw addAbove(Identifier stack, Identifier id, Identifier above, Layer layer) {
        order.add(order.contains(above) ? order.indexOf(above) + 1 : order.size(), id);
        layers.put(id, layer);
        return this;
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Identifier id : order) if (layers.containsKey(id)) layers.get(id).render(graphics, deltaTracker);
    }
}
