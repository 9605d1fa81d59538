// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.server.timings;

/** Loaded ahead of use by the mod's class preparation. */
public class TimeTracker {}
