// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.config.ModConfig;

public final class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }
    public List<ModConfig> getConfigs() { return configs; }
    public void addConfig(ModConfig config) { configs.add(config); }
}
