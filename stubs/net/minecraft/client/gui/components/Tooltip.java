// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record Tooltip(Component message) {
    public static Tooltip create(Component message) { return new Tooltip(message); }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) { return minecraft.font.split(message, 170); }
}
