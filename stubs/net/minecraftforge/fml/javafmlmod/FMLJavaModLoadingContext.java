// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.config.ModConfig;

public final class FMLJavaModLoadingContext {
    private final ModContainer container;
    private final BusGroup modBusGroup = new BusGroup();

    public FMLJavaModLoadingContext(ModContainer container) { this.container = container; }

    public ModContainer getContainer() { return container; }
    public BusGroup getModBusGroup() { return modBusGroup; }
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) { container.addConfig(new ModConfig(type, spec, container)); }
}
