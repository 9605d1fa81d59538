// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> PARROT_FOOD = create("parrot_food"), CAT_FOOD = create("cat_food"),
            NAUTILUS_TAMING_ITEMS = create("nautilus_taming_items");

    private ItemTags() {}

    private static TagKey<Item> create(String id) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id)); }
}
