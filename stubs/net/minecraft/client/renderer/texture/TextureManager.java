// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) { textures.put(id, texture); }
    public void release(Identifier id) { textures.remove(id); }
}
