// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));

    private RenderPipelines() {}
}
