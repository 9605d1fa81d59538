// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int WIDTH = 960, HEIGHT = 540;
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(minecraft, WIDTH, HEIGHT);
    }
}
