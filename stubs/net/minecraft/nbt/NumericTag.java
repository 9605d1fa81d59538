// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
    /** Immutable: the copy is the tag itself. */
    default NumericTag copy() { return this; }
}
