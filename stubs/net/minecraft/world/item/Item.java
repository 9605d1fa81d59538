// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Item {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Holder.Reference<Item> builtInRegistryHolder = new Holder.Reference<>(this);
    final int maxStackSize;
    final Set<TagKey<Item>> tags = new HashSet<>();

    public Item(Properties properties) { maxStackSize = properties.maxStackSize; }

    public Holder.Reference<Item> builtInRegistryHolder() { return builtInRegistryHolder; }
    public DataComponentMap components() { return builtInRegistryHolder.components(); }
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }
    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(int maxStackSize) { this.maxStackSize = maxStackSize; return this; }
    }
}
