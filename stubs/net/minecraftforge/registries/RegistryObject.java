// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class RegistryObject<T> implements Supplier<T> {
    private final Identifier id;
    private final Supplier<? extends T> supplier;
    private T value;

    RegistryObject(Identifier id, Supplier<? extends T> supplier) {
        this.id = id;
        this.supplier = supplier;
    }

    void create() { value = supplier.get(); }

    /** The instance the supplier made when the register was registered to its bus. */
    @Override public T get() {
        // Unlike Forge, which throws NullPointerException with this message, this stub throws
        // IllegalStateException.
        if (value == null) throw new IllegalStateException("Registry Object not present: " + id);
        return value;
    }
}
