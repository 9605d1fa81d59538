// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.player;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Slots 0-35 main (0-8 the hotbar), 36-39 armour, 40 offhand; the stacks are live.
public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private static final Codec<Map<String, ItemStack>> SLOTS = Codec.unboundedMap(Codec.STRING, ItemStack.CODEC);
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) { Arrays.fill(items, ItemStack.EMPTY); }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() || count <= 0 ? ItemStack.EMPTY : stack.split(count);
    }
    public int getMaxStackSize() { return 99; }
    /** Into the main slots, onto like stacks first: what fits leaves the stack; true when all of it went in. */
    public boolean add(ItemStack stack) {
        // This stub scans slots 0 to 35 in order; Minecraft first tops up a matching stack in the
        // selected slot, then the offhand.
        for (int pass = 0; pass < 2; pass++) for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            if (pass == 1 && items[slot].isEmpty()) items[slot] = stack.split(stack.getCount());
            else if (pass == 0 && !items[slot].isEmpty() && ItemStack.isSameItemSameComponents(items[slot], stack))
                items[slot].grow(stack.split(Math.max(0, items[slot].getMaxStackSize() - items[slot].getCount())).getCount());
        }
        return stack.isEmpty();
    }
    public int getSelectedSlot() { return selected; }
    /**
     * Does nothing here; Minecraft counts the change so that listeners can tell the inventory
     * changed.
     */
    public void setChanged() {}
    public ClientboundContainerSetSlotPacket createInventoryUpdatePacket(int slot) { return new ClientboundContainerSetSlotPacket(-2, 0, slot, getItem(slot).copy()); }

    void save(ValueOutput output) {
        Map<String, ItemStack> stacks = new LinkedHashMap<>();
        for (int i = 0; i < items.length; i++) if (!items[i].isEmpty()) stacks.put(Integer.toString(i), items[i]);
        output.store("Inventory", SLOTS, stacks);
        output.putInt("SelectedItemSlot", selected);
    }

    void load(ValueInput input) {
        Arrays.fill(items, ItemStack.EMPTY);
        input.read("Inventory", SLOTS).ifPresent(stacks -> stacks.forEach((slot, stack) -> items[Integer.parseInt(slot)] = stack));
        selected = input.getIntOr("SelectedItemSlot", 0);
    }
}
