// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.players;

import java.util.Optional;
import java.util.UUID;

public interface UserNameToIdResolver {
    void add(NameAndId nameAndId);
    Optional<NameAndId> get(String name);
    Optional<NameAndId> get(UUID id);
    void save();
}
