// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

// Stacks carry no components beyond their item's: the codec holds id and count.
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private static final Codec<Item> ITEM = Identifier.CODEC.comapFlatMap(id -> BuiltInRegistries.ITEM.getValue(id) instanceof Item item
            && item != Items.AIR ? DataResult.success(item) : DataResult.error(() -> "Unknown or empty item: " + id), item -> BuiltInRegistries.ITEM.getKey(item));
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
    ).apply(i, ItemStack::new));
    private final Item item;
    private int count;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().tags.contains(tag); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public int getMaxStackSize() { return getItem().maxStackSize; }
    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int count) { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    /**
     * Only the items are compared, since stacks here hold no components; Minecraft also compares
     * the components.
     */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }
    @Override public String toString() { return getCount() + " " + getItem(); }
}
