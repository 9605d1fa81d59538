// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    ResourceManager CLASS_PATH = id -> Optional.ofNullable(ResourceManager.class.getClassLoader()
        .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);

    Optional<Resource> getResource(Identifier id);
}
