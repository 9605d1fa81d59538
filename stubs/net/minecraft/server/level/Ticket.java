// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

public class Ticket {
    private final TicketType type;
    private final int ticketLevel;
    private long ticksLeft;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
        resetTicksLeft();
    }

    public TicketType getType() { return type; }
    public int getTicketLevel() { return ticketLevel; }
    public void resetTicksLeft() { ticksLeft = type.timeout(); }
    public void decreaseTicksLeft() { if (type.hasTimeout()) ticksLeft--; }
    public boolean isTimedOut() { return type.hasTimeout() && ticksLeft < 0L; }
}
