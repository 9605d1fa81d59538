// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;

/** The chunk tickets of one dimension, by packed chunk position. */
public class TicketStorage {
    /** Vanilla's ChunkLevel for a full chunk: a ticket of level 33 - r makes chunks within r full. */
    public static final int FULL_LEVEL = 33;
    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();

    /**
     * Adding or removing changes only this map. Vanilla also updates chunk loading and simulation
     * levels from its tickets, so here no chunk is loaded or unloaded by a ticket.
     */
    public boolean addTicket(long pos, Ticket ticket) {
        List<Ticket> list = tickets.computeIfAbsent(pos, p -> new ArrayList<>());
        for (Ticket present : list) {
            if (same(present, ticket)) {
                present.resetTicksLeft();
                return false;
            }
        }
        list.add(ticket);
        return true;
    }

    public boolean removeTicket(long pos, Ticket ticket) {
        List<Ticket> list = tickets.get(pos);
        if (list == null || !list.removeIf(present -> same(present, ticket))) return false;
        if (list.isEmpty()) tickets.remove(pos);
        return true;
    }

    private static boolean same(Ticket a, Ticket b) { return a.getType() == b.getType() && a.getTicketLevel() == b.getTicketLevel(); }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) { addTicket(pos.pack(), new Ticket(type, FULL_LEVEL - radius)); }
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) { removeTicket(pos.pack(), new Ticket(type, FULL_LEVEL - radius)); }

    public List<Ticket> getTickets(long pos) { return List.copyOf(tickets.getOrDefault(pos, List.of())); }
    public Long2ObjectOpenHashMap<List<Ticket>> tickets() { return tickets; }

    public void purgeStaleTickets() {
        removeTicketIf((ticket, pos) -> {
            ticket.decreaseTicksLeft();
            return ticket.isTimedOut();
        }, null);
    }

    public void deactivateTicketsOnClosing() { removeTicketIf((ticket, pos) -> !ticket.getType().persist(), null); }

    public void removeTicketIf(TicketPredicate predicate, Long2ObjectOpenHashMap<List<Ticket>> removed) {
        for (Iterator<Long2ObjectMap.Entry<List<Ticket>>> entries = tickets.long2ObjectEntrySet().iterator(); entries.hasNext(); ) {
            Long2ObjectMap.Entry<List<Ticket>> entry = entries.next();
            long pos = entry.getLongKey();
            for (Iterator<Ticket> it = entry.getValue().iterator(); it.hasNext(); ) {
                Ticket ticket = it.next();
                if (!predicate.test(ticket, pos)) continue;
                it.remove();
                if (removed != null) removed.computeIfAbsent(pos, p -> new ArrayList<>()).add(ticket);
            }
            if (entry.getValue().isEmpty()) entries.remove();
        }
    }

    @FunctionalInterface
    public interface TicketPredicate {
        boolean test(Ticket ticket, long chunkPos);
    }
}
