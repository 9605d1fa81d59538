// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core.registries;

import java.util.Objects;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM);
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK);
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedMappedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE);

    // Bootstrap: loading the registries fills them (Blocks loads Items when done).
    static { Objects.hash(Blocks.AIR, EntityTypes.PIG); }

    private BuiltInRegistries() {}
}
