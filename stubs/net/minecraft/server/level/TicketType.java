// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final long NO_TIMEOUT = 0L;
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final TicketType PLAYER_SPAWN = new TicketType(20L, FLAG_LOADING);

    public boolean persist() { return (flags & FLAG_PERSIST) != 0; }
    public boolean doesLoad() { return (flags & FLAG_LOADING) != 0; }
    public boolean hasTimeout() { return timeout != NO_TIMEOUT; }
}
