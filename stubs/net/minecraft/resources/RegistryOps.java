// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.resources;

import com.mojang.serialization.*;
import java.util.Map;
import java.util.stream.*;
import net.minecraft.core.HolderLookup;

/**
 * Forwards to the delegate and drops the registries given to create, while Minecraft's RegistryOps
 * keeps them so its codecs can resolve registry entries.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    /** Behaves as the delegate: the stand-in's codecs never look registries up. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) { return new RegistryOps<>(delegate); }
    public T createNumeric(Number value) { return delegate.createNumeric(value); }
    public T createString(String value) { return delegate.createString(value); }
    public T createList(Stream<T> values) { return delegate.createList(values); }
    public T createMap(Map<T, T> map) { return delegate.createMap(map); }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public DataResult<Map<T, T>> getMap(T input) { return delegate.getMap(input); }
}
