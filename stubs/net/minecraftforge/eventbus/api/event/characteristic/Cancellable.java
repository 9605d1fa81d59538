// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.eventbus.api.event.characteristic;

/** Marks events a listener may cancel (by returning true). */
public interface Cancellable {}
