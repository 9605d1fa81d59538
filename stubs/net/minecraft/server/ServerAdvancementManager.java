// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Criterion;
import net.minecraft.resources.Identifier;

/** The advancements of the server, each a set of named criteria. */
public class ServerAdvancementManager {
    private final Map<Identifier, Map<String, Criterion<?>>> advancements = new LinkedHashMap<>();

    public void add(Identifier id, Map<String, Criterion<?>> criteria) { advancements.put(id, Map.copyOf(criteria)); }
    /**
     * Returns a mutable map of criteria here; Minecraft returns AdvancementHolder objects.
     */
    public Map<Identifier, Map<String, Criterion<?>>> getAllAdvancements() { return advancements; }
}
