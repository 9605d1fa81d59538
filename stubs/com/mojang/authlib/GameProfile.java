// Stand-in for Mojang authlib (the host can't be had here): only what TelreRen calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
