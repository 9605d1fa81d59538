// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml.config;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

/** A registered config: SERVER ones live in <world>/serverconfig/<modid>-server.toml while a server runs. */
public final class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.fileName = container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() { return type; }
    public ForgeConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }
}
