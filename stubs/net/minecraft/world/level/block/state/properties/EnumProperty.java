// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.state.properties;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, Class<T> clazz) { super(name, clazz); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }
}
