// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {}
