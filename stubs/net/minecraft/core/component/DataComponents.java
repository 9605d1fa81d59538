// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>() {};

    private DataComponents() {}
}
