// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    /**
     * Tags are fixed here at registration and each item has at most one, unlike Minecraft, where
     * item tags come from data packs and cat food, for example, also holds salmon.
     */
    public static final Item AIR = item("air"), STONE = block(Blocks.STONE, 64), DIRT = block(Blocks.DIRT, 64),
            OAK_PLANKS = block(Blocks.OAK_PLANKS, 64), TNT = block(Blocks.TNT, 64), CHEST = block(Blocks.CHEST, 64),
            RED_BED = block(Blocks.RED_BED, 1), OAK_SIGN = block(Blocks.OAK_SIGN, 16),
            WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()), ItemTags.PARROT_FOOD),
            EMERALD = item("emerald"), DIAMOND = item("diamond"), GOLD_INGOT = item("gold_ingot"),
            HONEYCOMB = item("honeycomb"), NAME_TAG = item("name_tag"), BONE = item("bone"), CHORUS_FRUIT = item("chorus_fruit"),
            WHEAT = item("wheat"), CARROT = item("carrot"), BEEF = item("beef"), COD = item("cod", ItemTags.CAT_FOOD),
            PUFFERFISH = item("pufferfish", ItemTags.NAUTILUS_TAMING_ITEMS),
            SHEARS = register("shears", new Item(new Item.Properties().stacksTo(1))),
            SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1))),
            BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties())),
            IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().stacksTo(1))),
            BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16))),
            WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1))),
            LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1)));

    private Items() {}

    @SafeVarargs
    private static Item item(String id, TagKey<Item>... tags) { return register(id, new Item(new Item.Properties()), tags); }
    private static Item block(Block block, int stack) { return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties().stacksTo(stack))); }

    // Registered items get their components bound, as vanilla does once the registries are filled.
    @SafeVarargs
    private static Item register(String id, Item item, TagKey<Item>... tags) {
        Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item);
        item.tags.addAll(List.of(tags));
        // Only the item name is bound, unlike Minecraft, whose default component map also holds
        // entries such as max stack size and rarity.
        item.builtInRegistryHolder().bindComponents(DataComponentMap.builder().set(DataComponents.ITEM_NAME, Component.translatable(item.getDescriptionId())).build());
        return item;
    }
}
