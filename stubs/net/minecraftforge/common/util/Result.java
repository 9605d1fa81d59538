// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.common.util;

public enum Result { ALLOW, DEFAULT, DENY }
