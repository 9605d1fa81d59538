// Stand-in for Mojang DataFixerUpper (the host can't be had here): only what TelreRen calls.
package com.mojang.datafixers.kinds;

public interface K1 {}
