// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml.loading.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Mixin's global properties, kept in a map. */
public final class AgentGlobalProperties implements IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey {}

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }

    @Override public void setProperty(IPropertyKey key, Object value) {
        if (value == null) values.remove(((Key) key).name());
        else values.put(((Key) key).name(), value);
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(((Key) key).name(), defaultValue); }

    @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get(((Key) key).name());
        return value == null ? defaultValue : value.toString();
    }
}
