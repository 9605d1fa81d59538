/*
 * Keeps a per-player record, in the player's entity data, of the XP and items paid for claims, so
 * that those payments can be given back later. take stores a receipt for each XP or item charge,
 * while refund and recover mark receipts for return and returnItems adds items to a shared
 * container_return receipt. deliver pays marked receipts back into the player and keeps whatever
 * does not fit. write keeps the waiting set, which tick walks to retry delivery.
 * checkpointCompletions drops receipts whose ids ClaimSavedData lists as completed.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.server.ClaimMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class ClaimReservationPayments {
    private static final String KEY = "better_claim_reservation_payments";
    /**
     * Once the owner has this many completed payment ids, take prunes them before it adds a new
     * receipt.
     */
    private static final int COMPLETION_CHECKPOINT = 128;
    private final ClaimSavedData data;

    ClaimReservationPayments(ClaimSavedData data) {
        this.data = data;
    }

    /**
     * status is "ok" or the failing status from the price; id is empty unless a receipt was stored
     * for this charge.
     */
    record Charge(String status, String id) {
    }

    private record PaidItem(int slot, ItemStack stack) {
        static final Codec<PaidItem> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("slot").forGetter(PaidItem::slot),
                ItemStack.CODEC.fieldOf("stack").forGetter(PaidItem::stack)
        ).apply(i, PaidItem::new));
    }

    /**
     * xp and items are what was taken; refund marks the receipt as due for return by deliver.
     */
    private record Receipt(int xp, List<PaidItem> items, boolean refund) {
        static final Codec<Receipt> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("xp").forGetter(Receipt::xp),
                PaidItem.CODEC.listOf().fieldOf("items").forGetter(Receipt::items),
                Codec.BOOL.fieldOf("refund").forGetter(Receipt::refund)
        ).apply(i, Receipt::new));
    }

    private static final Codec<Map<String, Receipt>> CODEC =
            Codec.unboundedMap(Codec.STRING, Receipt.CODEC);

    /**
     * Holds the UUIDs of players whose stored receipts include at least one with refund set; write
     * keeps it current and tick visits it.
     */
    private final Set<UUID> waiting = new HashSet<>();

    /**
     * Returns a mutable insertion-ordered copy so callers can edit it; a stored value that fails
     * to decode throws.
     */
    private Map<String, Receipt> read(ServerPlayer player) {
        CompoundTag saved = ClaimEntityData.data(player);
        if (!saved.contains(KEY)) return new LinkedHashMap<>();
        return new LinkedHashMap<>(CODEC.parse(player.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                saved.get(KEY)).getOrThrow());
    }

    /**
     * Edits a copy of the entity data and stores it back; an empty map removes the key entirely.
     */
    private void write(ServerPlayer player, Map<String, Receipt> receipts) {
        CompoundTag saved = ClaimEntityData.data(player).copy();
        if (receipts.isEmpty()) saved.remove(KEY);
        else saved.store(KEY, CODEC, player.registryAccess().createSerializationContext(NbtOps.INSTANCE), receipts);
        ClaimEntityData.data(player, saved);
        // Membership tracks the map just written, so every path that changes receipts also updates
        // whether tick will retry this player.
        if (receipts.values().stream().anyMatch(Receipt::refund)) waiting.add(player.getUUID());
        else waiting.remove(player.getUUID());
    }

    /**
     * Free charges and zero totals return "ok" with an empty id and leave no receipt.
     */
    Charge take(ServerPlayer player, ClaimPayment price, int owned, int chunks) {
        String status = price.check(player, owned, chunks);
        if (!status.equals("ok")) return new Charge(status, "");
        int amount = price.total(owned, chunks);
        if (price.mode() == ClaimPayment.Mode.FREE || amount == 0) return new Charge("ok", "");
        String owner = player.getStringUUID();
        if (data.completedPayments(owner).size() >= COMPLETION_CHECKPOINT) checkpointCompletions(player);
        Map<String, Receipt> receipts = read(player);
        // At 128 or more outstanding receipts no charge is taken, and the caller gets
        // refund_pending with no id.
        if (receipts.size() >= 128) return new Charge("refund_pending", "");
        List<PaidItem> items = new ArrayList<>();
        // Only records which stacks the price will consume and does not remove them. For example,
        // with an amount of 10, 4 matching items in slot 3 and 64 in the offhand, it records 4
        // from slot 3 and then 6 from the offhand.
        if (price.mode() == ClaimPayment.Mode.ITEM) {
            int remaining = amount;
            // Index 36 stands for the offhand slot (40).
            for (int slot = 0; slot <= 36 && remaining > 0; slot++) {
                int actual = slot == 36 ? Inventory.SLOT_OFFHAND : slot;
                ItemStack stored = player.getInventory().getItem(actual);
                if (!stored.is(price.item())) continue;
                int removed = Math.min(remaining, stored.getCount());
                items.add(new PaidItem(actual, stored.copyWithCount(removed)));
                remaining -= removed;
            }
        }
        String id = UUID.randomUUID().toString();
        // XP mode stores the amount as xp; item mode stores xp 0 with the recorded stacks.
        receipts.put(id, new Receipt(price.mode() == ClaimPayment.Mode.XP ? amount : 0, List.copyOf(items), false));
        // The result is discarded: getOrThrow makes a receipt that cannot be encoded fail before
        // spend takes anything from the player.
        CODEC.encodeStart(player.registryAccess().createSerializationContext(NbtOps.INSTANCE), receipts).getOrThrow();
        status = price.spend(player, owned, chunks);
        // A failed spend returns before write, so no receipt is kept for it.
        if (!status.equals("ok")) return new Charge(status, "");
        write(player, receipts);
        // If saving the player fails after paying, the receipt is marked for refund and delivered
        // at once, then the failure is rethrown.
        try {
            storage(player).telreRen$checkpointPlayer(player);
        } catch (RuntimeException | Error failure) {
            refund(player, id, true);
            throw failure;
        }
        return new Charge("ok", id);
    }

    /**
     * Takes the whole stack and leaves it empty. The items are queued as refund-marked entries of
     * the container_return receipt and delivered right away where possible.
     */
    void returnItems(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        Map<String, Receipt> receipts = read(player);
        Receipt previous = receipts.get("container_return");
        List<PaidItem> items = new ArrayList<>(previous == null ? List.of() : previous.items);
        ItemStack remaining = stack.copy();
        // Tops up existing entries first. For example, 20 items against an entry of 50 with a max
        // stack of 64 move 14 into it, leaving 6.
        for (int i = 0; i < items.size() && !remaining.isEmpty(); i++) {
            PaidItem item = items.get(i);
            if (!ItemStack.isSameItemSameComponents(item.stack, remaining)) continue;
            int moved = Math.min(remaining.getCount(),
                    Math.max(0, remaining.getMaxStackSize() - item.stack.getCount()));
            if (moved > 0) {
                items.set(i, new PaidItem(item.slot, item.stack.copyWithCount(item.stack.getCount() + moved)));
                remaining.shrink(moved);
            }
        }
        // Leftovers become new entries of at most one max stack each, recorded with slot 0 as
        // their preferred slot.
        while (!remaining.isEmpty()) {
            int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
            items.add(new PaidItem(0, remaining.copyWithCount(moved)));
            remaining.shrink(moved);
        }
        receipts.put("container_return", new Receipt(0, List.copyOf(items), true));
        CODEC.encodeStart(player.registryAccess().createSerializationContext(NbtOps.INSTANCE), receipts).getOrThrow();
        write(player, receipts);
        // The stack is emptied only after the receipt is written, so its items always stay
        // recorded somewhere.
        stack.setCount(0);
        deliver(player);
    }

    /**
     * An empty or unknown id does nothing. If some marked receipt is still undelivered afterwards,
     * a connected player is told the refund is pending.
     */
    void refund(ServerPlayer player, String id, boolean deliverNow) {
        if (id.isEmpty()) return;
        Map<String, Receipt> receipts = read(player);
        Receipt receipt = receipts.get(id);
        if (receipt == null) return;
        receipts.put(id, new Receipt(receipt.xp, receipt.items, true));
        write(player, receipts);
        if (deliverNow) deliver(player);
        if (waiting.contains(player.getUUID()) && player.connection != null) {
            ClaimMessages.send(player, Component.translatable("better_claim.message.refund_pending"));
        }
    }

    /**
     * Prunes completed payments first, then marks every remaining receipt for refund and tries to
     * deliver them.
     */
    void recover(ServerPlayer player) {
        checkpointCompletions(player);
        Map<String, Receipt> receipts = read(player);
        if (receipts.isEmpty()) return;
        receipts.replaceAll((id, receipt) -> new Receipt(receipt.xp, receipt.items, true));
        write(player, receipts);
        deliver(player);
    }

    /**
     * ClaimDataFiles.checkpoint runs before any receipt is dropped. The completed ids are
     * forgotten only after the player save succeeds; if it fails, the old receipts are written
     * back and the failure is rethrown.
     */
    private void checkpointCompletions(ServerPlayer player) {
        String owner = player.getStringUUID();
        Set<String> completed = data.completedPayments(owner);
        if (completed.isEmpty()) return;
        ClaimDataFiles.checkpoint(player.level().getServer(), data);
        Map<String, Receipt> receipts = read(player);
        Map<String, Receipt> remaining = new LinkedHashMap<>(receipts);
        remaining.keySet().removeAll(completed);
        write(player, remaining);
        try {
            storage(player).telreRen$checkpointPlayer(player);
        } catch (RuntimeException | Error failure) {
            write(player, receipts);
            throw failure;
        }
        data.forgetPayments(owner, completed);
    }

    /**
     * Casts the server's player IO, so it assumes that object implements AsyncPlayerStorage.
     */
    private static AsyncPlayerStorage storage(ServerPlayer player) {
        return (AsyncPlayerStorage) player.level().getServer().getPlayerList().getPlayerIo();
    }

    /**
     * Moves the receipts to the replacement player and removes the key from the original player's
     * data.
     */
    void transfer(ServerPlayer original, ServerPlayer replacement) {
        Map<String, Receipt> receipts = read(original);
        write(replacement, receipts);
        CompoundTag saved = ClaimEntityData.data(original).copy();
        saved.remove(KEY);
        ClaimEntityData.data(original, saved);
    }

    void tick(MinecraftServer server) {
        // Iterates over a copy because deliver may call write, which changes waiting; players no
        // longer online are dropped from the set.
        for (UUID id : List.copyOf(waiting)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) waiting.remove(id);
            else deliver(player);
        }
    }

    /**
     * Dead players are skipped so that nothing is placed into them.
     */
    private void deliver(ServerPlayer player) {
        if (!player.isAlive()) return;
        Map<String, Receipt> receipts = read(player);
        boolean changed = false;
        boolean completed = false;
        boolean notifyRefund = false;
        // Walks a copy of the entries so receipts can be removed or replaced during the loop.
        for (Map.Entry<String, Receipt> entry : List.copyOf(receipts.entrySet())) {
            Receipt receipt = entry.getValue();
            if (!receipt.refund) continue;
            if (receipt.xp > 0) {
                ClaimXp.credit(player, receipt.xp);
                changed = true;
            }
            // Any items that do not fit stay on the receipt under their original slot.
            List<PaidItem> remaining = new ArrayList<>();
            for (PaidItem item : receipt.items) {
                ItemStack stack = item.stack.copy();
                insert(player, item.slot, stack);
                if (stack.getCount() != item.stack.getCount()) changed = true;
                if (!stack.isEmpty()) remaining.add(new PaidItem(item.slot, stack));
            }
            // A fully returned receipt is removed. Only receipts other than container_return
            // trigger the refunded message.
            if (remaining.isEmpty()) {
                receipts.remove(entry.getKey());
                completed = true;
                notifyRefund |= !entry.getKey().equals("container_return");
            } else {
                // XP has already been credited, so the partly returned receipt keeps xp 0 to avoid
                // crediting it twice.
                receipts.put(entry.getKey(), new Receipt(0, List.copyOf(remaining), true));
            }
        }
        // Nothing is written when no XP was credited and no items moved, which leaves waiting
        // unchanged.
        if (changed || completed) {
            write(player, receipts);
            player.getInventory().setChanged();
            if (notifyRefund && player.connection != null) {
                ClaimMessages.send(player, Component.translatable("better_claim.message.refunded"));
            }
        }
    }

    // First pass tops up matching stacks, second pass fills empty slots; the original slot is tried first.
    private static void insert(ServerPlayer player, int originalSlot, ItemStack stack) {
        // position -1 tries the stored original slot. Slots below zero, and 36 or above other than
        // the offhand, are skipped, so only main-inventory slots and the offhand receive items.
        for (int phase = 0; phase < 2 && !stack.isEmpty(); phase++) {
            for (int position = -1; position <= 36 && !stack.isEmpty(); position++) {
                int slot = position == -1 ? originalSlot : position == 36 ? Inventory.SLOT_OFFHAND : position;
                if (slot < 0 || (slot >= 36 && slot != Inventory.SLOT_OFFHAND)) continue;
                ItemStack current = player.getInventory().getItem(slot);
                if (phase == 0 && current.isEmpty()) continue;
                if (phase == 1 && !current.isEmpty()) continue;
                if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) continue;
                // The cap is the smaller of the item's and the inventory's stack limit, so a full
                // slot yields 0 and is skipped.
                int limit = Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize());
                int moved = Math.min(Math.max(0, limit - current.getCount()), stack.getCount());
                if (moved == 0) continue;
                if (current.isEmpty()) player.getInventory().setItem(slot, stack.copyWithCount(moved));
                else current.grow(moved);
                stack.shrink(moved);
                // Each changed slot is sent to a connected client at once.
                if (player.connection != null) {
                    player.connection.send(player.getInventory().createInventoryUpdatePacket(slot));
                }
            }
        }
    }
}
