// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

/** Bound keys are not kept here: click() is a press of whatever key it has. */
public class KeyMapping {
    private final String name;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) { this.name = name; }

    public String getName() { return name; }
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {}
}
