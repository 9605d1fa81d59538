/*
 * Delays chunk claims and PvP rule changes, and keeps combat lockouts, all timed against a counter
 * that only tick() advances. reserve charges the player first through ClaimReservationPayments. It
 * then either claims at once or records a Reservation in two indexes: per-player batch lists and
 * per-dimension maps keyed by packed chunk coordinates. Every 20th tick, tick expires combat
 * entries, cancels batches whose player died, left the dimension or is in combat, completes
 * batches past their deadline, and applies due PvP changes. Cancelled or failed batches are
 * refunded and announced, and snapshot reads both indexes to build the map payload.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.server.ClaimMessages;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

public final class ClaimSafety {
  /**
   * Checked only when the claim delay is positive, because with no delay nothing is queued.
   */
  public static final int MAX_PENDING_BATCHES = 64;
  /**
   * Row-major order, z first then x, which snapshot uses to decide which 4096 cells it keeps.
   */
  private static final Comparator<ClaimReservationPayload.Cell> MAP_ORDER = Comparator
      .comparingInt(ClaimReservationPayload.Cell::z)
      .thenComparingInt(ClaimReservationPayload.Cell::x);

  /**
   * One paid batch of chunks. receipt is the charge id used for refunds, and deadline is in
   * counter ticks. The cell index compares batches by identity.
   */
  private record Reservation(
      ServerPlayer player,
      String dimension,
      List<ChunkPos> chunks,
      String receipt,
      long deadline
  ) {
  }

  /**
   * value is the requested rule, where null means use the server default, and enabled is that
   * request resolved to a boolean. anchor must still be the claim at its own position when the
   * change fires.
   */
  private record PvpChange(
      String area,
      ClaimEntry anchor,
      Boolean value,
      boolean enabled,
      long deadline
  ) {
  }

  private final MinecraftServer server;
  private final ClaimManager manager;
  /**
   * Each list keeps a player's batches in the order they were made. A list is dropped as soon as
   * it empties, so every stored list has at least one batch.
   */
  private final Map<UUID, List<Reservation>> reservations = new HashMap<>();
  /**
   * Maps a dimension id to a map from packed cell key to the batch holding that cell. A later
   * batch overwrites an earlier one on a shared cell.
   */
  private final Map<String, Long2ObjectMap<Reservation>> cells = new HashMap<>();
  /**
   * Player UUID to the tick at which their combat lock ends.
   */
  private final Map<UUID, Long> combat = new HashMap<>();
  private final Map<String, PvpChange> pvp = new HashMap<>();
  private final ClaimReservationPayments payments;
  /**
   * Counts tick() calls and is the clock for every deadline here.
   */
  private long ticks;

  ClaimSafety(MinecraftServer server, ClaimManager manager, ClaimSavedData data) {
    this.server = server;
    this.manager = manager;
    payments = new ClaimReservationPayments(data);
  }

  public int combatSeconds(ServerPlayer player) {
    // A zero setting turns the lock off even while entries remain in combat.
    if (TelreRenConfig.COMBAT_DELAY.get() == 0) {
      return 0;
    }
    return seconds(combat.getOrDefault(player.getUUID(), 0L));
  }

  /**
   * Rounds the remaining ticks up to whole seconds. A deadline 45 ticks away gives (45+19)/20 = 3,
   * and a passed deadline gives 0.
   */
  private int seconds(long deadline) {
    return (int) Math.max(0, (deadline - ticks + 19) / 20);
  }

  public boolean pending(ServerPlayer player) {
    return reservations.containsKey(player.getUUID());
  }

  public int pendingBatches(ServerPlayer player) {
    return reservations.getOrDefault(player.getUUID(), List.of()).size();
  }

  public int pendingChunks(ServerPlayer player) {
    return reservations.getOrDefault(player.getUUID(), List.of()).stream().mapToInt(r -> r.chunks.size()).sum();
  }

  // Packs chunk x into the high 32 bits and z into the low 32 bits.
  private static long cellKey(int x, int z) {
    // z is masked so that a negative z cannot sign-extend into x's half. For example, x=1, z=-1
    // gives 0x00000001FFFFFFFF.
    return ((long) x << 32) ^ (z & 0xffffffffL);
  }

  private Reservation reservationAt(String dimension, int x, int z) {
    Long2ObjectMap<Reservation> chunks = cells.get(dimension);
    return chunks == null ? null : chunks.get(cellKey(x, z));
  }

  public boolean reserved(String dimension, int x, int z) {
    return reservationAt(dimension, x, z) != null;
  }

  /**
   * Returns a status key. The checks run in order: combat lock, queue cap, then payment. Nothing
   * is charged if an earlier check fails.
   */
  public String reserve(ServerPlayer player, List<ChunkPos> chunks) {
    if (combatSeconds(player) > 0) {
      return "combat_locked";
    }
    int delay = TelreRenConfig.CLAIM_DELAY.get();
    if (delay > 0 && pendingBatches(player) >= MAX_PENDING_BATCHES) {
      return "reservation_queue_full";
    }
    // Chunks already paid for but not yet claimed count as owned, so the charge sees the player's
    // full holding.
    int ownedBefore = manager.count(player.getUUID()) + pendingChunks(player);
    var charge = payments.take(player, ClaimPayment.claims(), ownedBefore, chunks.size());
    if (!charge.status().equals("ok")) {
      return charge.status();
    }
    // With no delay the claim completes at once, and the charge is refunded if the result is
    // anything but "claimed".
    if (delay == 0) {
      String result = manager.completePaidClaim(player, chunks, charge.id());
      if (!result.equals("claimed")) {
        payments.refund(player, charge.id(), true);
      }
      return result;
    }
    Reservation r = new Reservation(
        player,
        player.level().dimension().identifier().toString(),
        List.copyOf(chunks),
        charge.id(),
        ticks + delay * 20L
    );
    reservations.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(r);
    Long2ObjectMap<Reservation> indexed = cells.computeIfAbsent(r.dimension, ignored -> new Long2ObjectOpenHashMap<>());
    for (ChunkPos pos : chunks) {
      indexed.put(cellKey(pos.x(), pos.z()), r);
    }
    announce(r, "reservation_start", delay);
    return "reserved";
  }

  public boolean cancel(ServerPlayer player, String reason) {
    return cancel(player, reason, true);
  }

  /**
   * owner is a UUID string. The loop walks a copy because cancel removes entries from the map.
   */
  void cancelOwner(String owner) {
    for (List<Reservation> batches : List.copyOf(reservations.values())) {
      if (!batches.isEmpty() && batches.getFirst().player.getStringUUID().equals(owner)) {
        cancel(batches.getFirst().player, "reservation_cancel");
      }
    }
  }

  /**
   * Drops every batch of the player at once, frees their cells and refunds each charge. deliverNow
   * is passed on to refund. Returns false when nothing was pending.
   */
  private boolean cancel(ServerPlayer player, String reason, boolean deliverNow) {
    List<Reservation> owned = reservations.remove(player.getUUID());
    if (owned == null) {
      return false;
    }
    for (Reservation r : owned) {
      releaseCells(r);
      payments.refund(r.player, r.receipt, deliverNow);
      announce(r, reason, 0);
    }
    return true;
  }

  public void recoverPayments(ServerPlayer player) {
    payments.recover(player);
  }

  ClaimReservationPayments.Charge takePayment(ServerPlayer player, ClaimPayment price, int owned, int chunks) {
    return payments.take(player, price, owned, chunks);
  }

  public void returnItems(ServerPlayer player, ItemStack stack) {
    payments.returnItems(player, stack);
  }

  public void transferPlayer(ServerPlayer original, ServerPlayer replacement) {
    // Cancels with deliverNow false, before the payment state moves to the replacement player.
    cancel(original, "reservation_cancel", false);
    payments.transfer(original, replacement);
  }

  public void stop() {
    // getFirst is always present because emptied lists are removed from the map.
    for (List<Reservation> owned : List.copyOf(reservations.values())) {
      cancel(owned.getFirst().player, "reservation_cancel");
    }
  }

  private void releaseCells(Reservation r) {
    Long2ObjectMap<Reservation> indexed = cells.get(r.dimension);
    if (indexed == null) {
      return;
    }
    for (ChunkPos pos : r.chunks) {
      long key = cellKey(pos.x(), pos.z());
      // Frees a cell only if this batch still holds it, so a later batch that took over the cell
      // keeps it.
      if (indexed.get(key) == r) {
        indexed.remove(key);
      }
    }
    // Drops an empty dimension map, so lookups and snapshot skip that dimension entirely.
    if (indexed.isEmpty()) {
      cells.remove(r.dimension);
    }
  }

  /**
   * Detaches a single batch without refunding it; the caller refunds. Returns false if the batch
   * was already gone, which keeps it from being refunded twice.
   */
  private boolean remove(Reservation r) {
    List<Reservation> owned = reservations.get(r.player.getUUID());
    if (owned != null && owned.remove(r)) {
      if (owned.isEmpty()) {
        reservations.remove(r.player.getUUID());
      }
      releaseCells(r);
      return true;
    }
    return false;
  }

  /**
   * Both players get the same lock end. Each player's own batches are cancelled, then any other
   * player's batch covering the chunk where either fighter stands is cancelled too.
   */
  public void fought(ServerPlayer first, ServerPlayer second) {
    if (first == second || TelreRenConfig.COMBAT_DELAY.get() == 0) {
      return;
    }
    long end = ticks + TelreRenConfig.COMBAT_DELAY.get() * 20L;
    combat.put(first.getUUID(), end);
    combat.put(second.getUUID(), end);
    cancel(first, "reservation_combat");
    cancel(second, "reservation_combat");
    for (ServerPlayer player : List.of(first, second)) {
      Reservation r = reservationAt(
          player.level().dimension().identifier().toString(),
          player.chunkPosition().x(),
          player.chunkPosition().z()
      );
      if (r != null && remove(r)) {
        payments.refund(r.player, r.receipt, true);
        announce(r, "reservation_combat", 0);
      }
    }
  }

  /**
   * The owner gets the "_here" variant when standing inside the batch, and the plain message
   * otherwise. Other players get the local variant only if they stand inside it.
   */
  private void announce(Reservation r, String key, int remaining) {
    MutableComponent message = Component.translatable(
        "better_claim.safety." + key,
        r.player.getGameProfile().name(),
        r.chunks.size(),
        ClaimDuration.format(remaining)
    );
    MutableComponent localMessage = Component.translatable(
        "better_claim.safety." + key + "_here",
        r.player.getGameProfile().name(),
        ClaimDuration.format(remaining)
    );
    // The owner's message is skipped when the owner has no network connection.
    if (r.player.connection != null) {
      ClaimMessages.send(r.player, inReservation(r, r.player) ? localMessage : message);
    }
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (player != r.player && inReservation(r, player)) {
        ClaimMessages.send(player, localMessage);
      }
    }
  }

  private static boolean inReservation(Reservation r, ServerPlayer player) {
    return player.level().dimension().identifier().toString().equals(r.dimension)
        && r.chunks.contains(player.chunkPosition());
  }

  /**
   * Returns the policy to apply now. A PvP change takes effect at once for server claims, when PvP
   * is not configurable, or when the PvP delay is zero. Otherwise it is staged, and the old value
   * is kept for now.
   */
  ClaimPolicy stagePvp(ClaimEntry claim, ClaimPolicy desired) {
    Boolean value = desired.rules().get("pvp");
    Boolean previous = claim.policy.rules().get("pvp");
    if (Objects.equals(value, previous)) {
      return desired;
    }
    if (claim.isServerClaim()
        || !manager.serverRules().configurable(ClaimRule.PVP)
        || TelreRenConfig.PVP_DELAY.get() == 0) {
      pvp.remove(claim.area);
      return desired;
    }
    // A null request means the claim inherits the server default, so it is resolved to that
    // default here.
    boolean target = value != null
        ? value
        : manager.serverRules().setting(ClaimRule.PVP).defaultValue();
    // Nothing is staged when the effective setting already equals the target.
    if (target == manager.serverRules().allows(claim, ClaimRule.PVP)) {
      pvp.remove(claim.area);
      return desired;
    }
    PvpChange existing = pvp.get(claim.area);
    // Asking again for the same value keeps the first deadline, while a different value restarts
    // the timer.
    if (existing == null || !Objects.equals(existing.value, value)) {
      pvp.put(claim.area, new PvpChange(
          claim.area,
          claim,
          value,
          target,
          ticks + TelreRenConfig.PVP_DELAY.get() * 20L
      ));
      announcePvp(claim, "pvp_start", target, TelreRenConfig.PVP_DELAY.get());
    }
    // Keep the current PvP value until the staged change takes effect.
    return desired.rule("pvp", previous);
  }

  public int pvpSeconds(ClaimEntry claim) {
    PvpChange change = claim == null ? null : pvp.get(claim.area);
    return change == null ? 0 : seconds(change.deadline);
  }

  public boolean pvpTarget(ClaimEntry claim) {
    PvpChange change = claim == null ? null : pvp.get(claim.area);
    return change != null && change.enabled;
  }

  public void cancelPvp(ClaimEntry claim) {
    if (claim != null) {
      pvp.remove(claim.area);
    }
  }

  public void clearPvp() {
    pvp.clear();
  }

  /**
   * Copies a pending change, with its original deadline, onto each area that came out of a split.
   */
  void splitPvp(String previousArea, List<ClaimEntry> representatives) {
    PvpChange change = pvp.remove(previousArea);
    if (change == null) {
      return;
    }
    for (ClaimEntry anchor : representatives) {
      pvp.put(anchor.area, new PvpChange(anchor.area, anchor, change.value, change.enabled, change.deadline));
    }
  }

  private void announcePvp(ClaimEntry claim, String key, boolean allowed, int seconds) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      ClaimEntry at = manager.at(player.level(), player.chunkPosition().x(), player.chunkPosition().z());
      // The message goes to the claim owner wherever they are, and to anyone standing in a chunk
      // of the same area.
      if (!player.getUUID().toString().equals(claim.owner) && (at == null || !at.area.equals(claim.area))) {
        continue;
      }
      ClaimMessages.send(player, Component.translatable("better_claim.safety." + key,
          Component.translatable(allowed ? "better_claim.settings.allow" : "better_claim.settings.deny"),
          ClaimDuration.format(seconds)));
    }
  }

  public ClaimReservationPayload snapshot(ServerPlayer player, int x, int z, int radius) {
    if (radius < 0) {
      throw new IllegalArgumentException("Negative map radius");
    }
    String dimension = player.level().dimension().identifier().toString();
    ArrayList<ClaimReservationPayload.Cell> visible = new ArrayList<>();
    Long2ObjectMap<Reservation> indexed = cells.get(dimension);
    if (indexed != null) {
      // The bounds are computed in long and clamped to the int range, so a large radius near the
      // edge does not wrap.
      long minX = Math.max(Integer.MIN_VALUE, (long) x - radius);
      long maxX = Math.min(Integer.MAX_VALUE, (long) x + radius);
      long minZ = Math.max(Integer.MIN_VALUE, (long) z - radius);
      long maxZ = Math.min(Integer.MAX_VALUE, (long) z + radius);
      // Computed as a double so huge squares cannot overflow. A radius of 2 gives 5 × 5 = 25.
      double area = (double) (maxX - minX + 1) * (maxZ - minZ + 1);
      // Sparse index: scan the reserved cells; otherwise scan the requested square.
      if (indexed.size() * 4.0 < area) {
        // The heap is needed only when both the index and the square exceed 4096 cells. Its
        // reversed order puts the last cell by MAP_ORDER at the head, so a smaller cell evicts it
        // and the 4096 first cells remain.
        PriorityQueue<ClaimReservationPayload.Cell> firstCells = indexed.size() > 4096 && area > 4096
            ? new PriorityQueue<>(4096, MAP_ORDER.reversed())
            : null;
        for (var entry : indexed.long2ObjectEntrySet()) {
          int cx = (int) (entry.getLongKey() >> 32);
          // Casting to int keeps the low 32 bits, which restores z with its sign.
          int cz = (int) entry.getLongKey();
          if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) {
            continue;
          }
          var cell = mapCell(cx, cz, entry.getValue());
          if (firstCells == null) {
            visible.add(cell);
          } else if (firstCells.size() < 4096) {
            firstCells.add(cell);
          } else if (MAP_ORDER.compare(cell, firstCells.peek()) < 0) {
            firstCells.poll();
            firstCells.add(cell);
          }
        }
        if (firstCells != null) {
          visible.addAll(firstCells);
        }
        visible.sort(MAP_ORDER);
      } else {
        // The dense scan walks in MAP_ORDER and stops at 4096 cells. Both paths leave visible at
        // 4096 cells or fewer.
        for (long cz = minZ; cz <= maxZ && visible.size() < 4096; cz++) {
          for (long cx = minX; cx <= maxX && visible.size() < 4096; cx++) {
            Reservation r = indexed.get(cellKey((int) cx, (int) cz));
            if (r != null) {
              visible.add(mapCell((int) cx, (int) cz, r));
            }
          }
        }
      }
    }
    // Rent reservations fill whatever room is left under the 4096 cap.
    visible.addAll(manager.rent().reservations(dimension, x, z, radius, 4096 - visible.size()));
    List<Reservation> own = reservations.getOrDefault(player.getUUID(), List.of());
    int next = 0;
    int count = 0;
    // next becomes the soonest remaining time over the player's batches, and count becomes their
    // total chunks. Both stay 0 when nothing is pending.
    for (Reservation r : own) {
      int remaining = seconds(r.deadline);
      next = count == 0 ? remaining : Math.min(next, remaining);
      count += r.chunks.size();
    }
    return new ClaimReservationPayload(
        dimension,
        next,
        combatSeconds(player),
        own.size(),
        count,
        List.copyOf(visible)
    );
  }

  private ClaimReservationPayload.Cell mapCell(int x, int z, Reservation r) {
    return new ClaimReservationPayload.Cell(
        x,
        z,
        r.player.getGameProfile().name(),
        seconds(r.deadline)
    );
  }

  public void tick() {
    ticks++;
    // The rest runs only every 20th tick, so each pass lowers the remaining seconds by exactly
    // one.
    if (ticks % 20 != 0) {
      return;
    }
    payments.tick(server);
    combat.entrySet().removeIf(e -> e.getValue() <= ticks);
    for (List<Reservation> owned : List.copyOf(reservations.values())) {
      for (Reservation r : List.copyOf(owned)) {
        // Skips a batch whose first cell no longer points to it. That happens when an earlier
        // cancel in this pass removed it, or when another batch took over the cell.
        if (reservationAt(r.dimension, r.chunks.getFirst().x(), r.chunks.getFirst().z()) != r) {
          continue;
        }
        if (!r.player.isAlive() || !r.player.level().dimension().identifier().toString().equals(r.dimension)) {
          // This cancels all of the player's batches, not just this one.
          cancel(r.player, "reservation_cancel");
          continue;
        }
        if (combatSeconds(r.player) > 0) {
          cancel(r.player, "reservation_combat");
          continue;
        }
        // The warning fires only in the pass where exactly 10 seconds remain, which happens once
        // for a delay of 10 s or more.
        if (seconds(r.deadline) == 10) {
          announce(r, "reservation_start", 10);
        }
        if (r.deadline > ticks) {
          continue;
        }
        // The batch is unlisted and unindexed before the claim is completed.
        remove(r);
        String result = manager.completePaidClaim(r.player, r.chunks, r.receipt);
        if (!result.equals("claimed")) {
          payments.refund(r.player, r.receipt, true);
        }
        announce(r, result.equals("claimed") ? "reservation_done" : "reservation_cancel", 0);
        if (!result.equals("claimed") && r.player.connection != null) {
          ClaimMessages.send(r.player, Component.translatable("better_claim.message." + result));
        }
      }
    }
    for (PvpChange change : List.copyOf(pvp.values())) {
      ClaimEntry c = change.anchor;
      // A change is dropped if its anchor is no longer the claim at that spot, if the area id
      // changed, or if PvP stopped being configurable. The two-argument remove deletes only this
      // exact change.
      if (manager.at(c.dimension, c.x, c.z) != c
          || !c.area.equals(change.area)
          || !manager.serverRules().configurable(ClaimRule.PVP)) {
        pvp.remove(change.area, change);
        continue;
      }
      if (seconds(change.deadline) == 10) {
        announcePvp(c, "pvp_start", change.enabled, 10);
      }
      if (change.deadline > ticks) {
        continue;
      }
      pvp.remove(change.area, change);
      // Applies the requested value, which may be null to inherit the default.
      manager.applyPolicy(c, c.policy.rule("pvp", change.value));
      announcePvp(c, "pvp_done", change.enabled, 0);
    }
  }
}
