// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
