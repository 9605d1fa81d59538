package dev.telreren.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The server's login queue, added to MinecraftServer by LoginQueueMixin. */
public interface QueuedLogins {
    LoginQueue telreRen$logins();

    /** Login steps run in arrival order on the server thread, each once its player is ready. */
    final class LoginQueue {
        private record Entry(Object owner, BooleanSupplier active, BooleanSupplier ready, Runnable step) {}

        private final Map<Object, Entry> entries = new LinkedHashMap<>();

        public boolean offer(Object owner, BooleanSupplier active, BooleanSupplier ready, Runnable step) {
            return entries.putIfAbsent(owner, new Entry(owner, active, ready, step)) == null;
        }

        public void remove(Object owner) {
            entries.remove(owner);
        }

        public void clear() {
            entries.clear();
        }

        // Runs at most maxSteps ready steps; the budget is checked between steps, so the first one always runs.
        // Entries whose player is not ready stay queued, inactive ones are dropped.
        public void drain(int maxSteps, long budgetNanos) {
            if (entries.isEmpty()) return;
            long start = System.nanoTime();
            int steps = 0;
            for (Entry entry : new ArrayList<>(entries.values())) {
                if (steps >= maxSteps || steps > 0 && System.nanoTime() - start >= budgetNanos) return;
                if (entries.get(entry.owner) != entry) continue;
                if (!entry.active.getAsBoolean()) {
                    entries.remove(entry.owner);
                } else if (entry.ready.getAsBoolean()) {
                    entries.remove(entry.owner);
                    steps++;
                    entry.step.run();
                }
            }
        }
    }
}
