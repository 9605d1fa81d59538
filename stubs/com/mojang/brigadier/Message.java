// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
