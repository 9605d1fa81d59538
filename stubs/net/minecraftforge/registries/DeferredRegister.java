// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/** Entries are made by their suppliers when the register is registered to the mod's bus. */
public final class DeferredRegister<T> {
    private final String modId;
    private final List<RegistryObject<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId) { this.modId = modId; }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String modId) { return new DeferredRegister<>(modId); }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        RegistryObject<I> entry = new RegistryObject<>(Identifier.fromNamespaceAndPath(modId, name), supplier);
        entries.add(entry);
        return entry;
    }

    public void register(BusGroup bus) {
        if (registered) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registered = true;
        entries.forEach(RegistryObject::create);
    }
}
