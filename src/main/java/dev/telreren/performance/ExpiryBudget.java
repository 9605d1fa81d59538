package dev.telreren.performance;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Spreads expirations over ticks: perTick may expire each tick, a deferred one expires at the latest
 * maxExtraTicks later, and past maxDeferred deferred ones new expirations are not deferred.
 */
public final class ExpiryBudget<T> {
    private final int perTick;
    private final int maxExtraTicks;
    private final int maxDeferred;
    // Per deferred object: the tick it was first deferred and the last tick it was seen expired.
    private final Map<T, long[]> deferred = new IdentityHashMap<>();
    private long tick;
    private int allowance;

    public ExpiryBudget(int perTick, int maxExtraTicks, int maxDeferred) {
        this.perTick = perTick;
        this.maxExtraTicks = maxExtraTicks;
        this.maxDeferred = maxDeferred;
    }

    public void beginTick() {
        tick++;
        allowance = perTick;
    }

    public boolean mayExpire(T expired) {
        long[] since = deferred.get(expired);
        if (allowance > 0 || since != null && tick - since[0] >= maxExtraTicks
                || since == null && deferred.size() >= maxDeferred) {
            if (allowance > 0) allowance--;
            deferred.remove(expired);
            return true;
        }
        if (since == null) deferred.put(expired, new long[] {tick, tick});
        else since[1] = tick;
        return false;
    }

    public void renewed(T object) {
        deferred.remove(object);
    }

    // Forgets deferred objects this pass did not meet again (removed elsewhere).
    public void endTick() {
        deferred.values().removeIf(since -> since[1] != tick);
    }

    public void clear() {
        deferred.clear();
    }
}
