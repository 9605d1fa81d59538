// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT;

    public ChestType getOpposite() { return this == SINGLE ? SINGLE : this == LEFT ? RIGHT : LEFT; }
}
