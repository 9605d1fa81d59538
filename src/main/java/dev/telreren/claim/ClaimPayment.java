/*
 * Describes how claims or chunk loaders are paid for, in free, experience or item mode, and
 * computes, checks and takes the price. claims and loaders build a snapshot from the
 * configuration; as a record it compares by value, so callers can detect configuration changes
 * with equals. total turns a per-chunk cost into a capped price, optionally doubling for each
 * chunk already owned. check and spend share that price, and spend rechecks before removing
 * anything. write and read carry the same fields in the same order.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record ClaimPayment(Mode mode, int xp, String itemId, int items, boolean doubling) {
    public enum Mode {
        FREE, XP, ITEM;
        /**
         * Cycles FREE, XP, ITEM and wraps back to FREE.
         */
        public Mode next() { return values()[(ordinal() + 1) % values().length]; }
    }

    public ClaimPayment(Mode mode, int xp, String itemId, int items) {
        this(mode, xp, itemId, items, false);
    }

    /**
     * The item id and count are never charged in FREE mode, but they keep the record passing
     * valid.
     */
    public static final ClaimPayment FREE = new ClaimPayment(Mode.FREE, 0, "minecraft:emerald", 1, false);

    public static ClaimPayment xp(int amount) {
        return new ClaimPayment(Mode.XP, amount, "minecraft:emerald", 1, false);
    }

    public static ClaimPayment claims() {
        return new ClaimPayment(TelreRenConfig.CLAIM_PAYMENT.get(),
                TelreRenConfig.XP_COST.get(), TelreRenConfig.CLAIM_ITEM.get(),
                TelreRenConfig.CLAIM_ITEM_COST.get(), TelreRenConfig.CLAIM_PRICE_DOUBLES.get());
    }

    public static ClaimPayment loaders() {
        return new ClaimPayment(TelreRenConfig.LOADER_PAYMENT.get(),
                TelreRenConfig.LOADER_XP_COST.get(), TelreRenConfig.LOADER_ITEM.get(),
                TelreRenConfig.LOADER_ITEM_COST.get(), TelreRenConfig.LOADER_PRICE_DOUBLES.get());
    }

    /**
     * Cost of one chunk in the mode's own unit; the amount for the other paid mode is ignored.
     */
    public int unitCost() { return switch (mode) { case FREE -> 0; case XP -> xp; case ITEM -> items; }; }
    public int total(int chunks) { return total(0, chunks); }
    public int total(int owned, int chunks) {
        if (owned < 0 || chunks < 0) throw new IllegalArgumentException("Negative chunk count");
        // Uses long so that products and shifts can be capped at Integer.MAX_VALUE instead of
        // wrapping.
        long base = unitCost();
        if (base == 0 || chunks == 0) return 0;
        if (!doubling) return (int) Math.min(Integer.MAX_VALUE, base * chunks);
        // With doubling, the next chunk costs base times 2 to the power of the owned count, and
        // each further chunk twice the last. For example, base 5, owned 2 and chunks 3 give 20 +
        // 40 + 80 = 140. From 31 owned, the price is capped at once.
        long next = owned >= 31 ? Integer.MAX_VALUE : Math.min(Integer.MAX_VALUE, base << owned);
        long total = 0;
        for (int i = 0; i < chunks; i++) {
            total = Math.min(Integer.MAX_VALUE, total + next);
            next = Math.min(Integer.MAX_VALUE, next * 2);
        }
        return (int) total;
    }

    public boolean valid() {
        // The 256-character limit on the item id matches the limit used by write and read.
        return mode != null && xp >= 0 && xp <= 100_000 && items >= 1 && items <= 100_000
                && itemId != null && itemId.length() <= 256 && Identifier.tryParse(itemId) != null;
    }

    public Item item() {
        Identifier id = Identifier.tryParse(itemId);
        // Unparsable or unregistered ids become AIR, which usable rejects in item mode.
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.getValue(id)
                : Items.AIR;
    }

    public boolean usable() { return valid() && (mode != Mode.ITEM || item() != Items.AIR); }
    public Component itemName() {
        Item item = item();
        Component fallback = Component.translatable(item.getDescriptionId());
        // Falls back to the translation key until item components are bound.
        return item.builtInRegistryHolder().areComponentsBound()
                ? item.components().getOrDefault(DataComponents.ITEM_NAME, fallback)
                : fallback;
    }
    public String shortage() { return mode == Mode.ITEM ? "items" : "xp"; }

    public String check(ServerPlayer player, int chunks) { return check(player, 0, chunks); }
    /**
     * Returns a status key: ok, payment_invalid, xp or items; the last two match shortage.
     */
    public String check(ServerPlayer player, int owned, int chunks) {
        if (!usable()) return "payment_invalid";
        int required = total(owned, chunks);
        if (mode == Mode.FREE || required == 0) return "ok";
        if (mode == Mode.XP) return ClaimXp.balance(player) >= required ? "ok" : "xp";

        int available = 0;
        Item currency = item();
        // Counts the currency across the same 37 slots that spend drains and stops as soon as the
        // price is covered; armour slots are not counted.
        for (int i = 0; i <= 36; i++) {
            ItemStack stack = player.getInventory().getItem(i == 36 ? Inventory.SLOT_OFFHAND : i);
            if (stack.is(currency)) available += stack.getCount();
            if (available >= required) return "ok";
        }
        return "items";
    }

    public String spend(ServerPlayer player, int chunks) { return spend(player, 0, chunks); }
    public String spend(ServerPlayer player, int owned, int chunks) {
        // Because of this recheck, items are removed only once the full amount is known to be
        // present.
        String check = check(player, owned, chunks);
        if (!check.equals("ok")) return check;
        int remaining = total(owned, chunks);
        if (mode == Mode.FREE || remaining == 0) return "ok";
        if (mode == Mode.XP) return ClaimXp.spend(player, remaining) ? "ok" : "xp";

        var inventory = player.getInventory();
        Item currency = item();
        // Slots 0-35 are the main inventory; index 36 maps to the offhand slot 40.
        for (int i = 0; i <= 36 && remaining > 0; i++) {
            int slot = i == 36 ? Inventory.SLOT_OFFHAND : i;
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(currency)) {
                int taken = Math.min(remaining, stack.getCount());
                inventory.removeItem(slot, taken);
                remaining -= taken;
                // Each touched slot is sent to the client; a player without a connection is
                // updated only on the server.
                if (player.connection != null) {
                    player.connection.send(inventory.createInventoryUpdatePacket(slot));
                }
            }
        }
        inventory.setChanged();
        return "ok";
    }

    public Component display(int amount) {
        if (amount == 0 || mode == Mode.FREE) return Component.translatable("better_claim.payment.free");
        if (mode == Mode.XP) return Component.translatable("better_claim.payment.xp_amount", amount);
        // For example, an amount of 3 shows as "3 × " followed by the item's name.
        return Component.literal(amount + " × ").append(itemName());
    }

    public void write(RegistryFriendlyByteBuf buf) {
        // The field order here must match read exactly.
        buf.writeEnum(mode); buf.writeVarInt(xp); buf.writeUtf(itemId, 256);
        buf.writeVarInt(items); buf.writeBoolean(doubling);
    }

    public static ClaimPayment read(RegistryFriendlyByteBuf buf) {
        return new ClaimPayment(buf.readEnum(Mode.class), buf.readVarInt(), buf.readUtf(256),
                buf.readVarInt(), buf.readBoolean());
    }
}
