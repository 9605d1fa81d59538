package dev.telreren.api.v1;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Addon settings, registered while mods are constructed and frozen when a server is about to start. */
public final class ClaimAddonRegistry {
    private static final Map<String, ClaimAddonSetting> SETTINGS = new LinkedHashMap<>();
    // One list instance until the registry changes: callers tell changes apart by identity
    private static volatile List<ClaimAddonSetting> definitions = List.of();
    private static volatile boolean frozen;

    private ClaimAddonRegistry() {}

    /** @throws IllegalStateException once a server has started, IllegalArgumentException for a taken id */
    public static synchronized ClaimAddonSetting register(ClaimAddonSetting setting) {
        if (frozen) throw new IllegalStateException("Claim addon settings must be registered before the server starts");
        if (SETTINGS.putIfAbsent(setting.key(), setting) != null)
            throw new IllegalArgumentException("Claim addon setting already registered: " + setting.key());
        definitions = List.copyOf(SETTINGS.values());
        return setting;
    }

    public static ClaimAddonSetting get(String key) {
        return SETTINGS.get(key);
    }

    public static List<ClaimAddonSetting> definitions() {
        return definitions;
    }

    public static void freeze() {
        frozen = true;
    }
}
