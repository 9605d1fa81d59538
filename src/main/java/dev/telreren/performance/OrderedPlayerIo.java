/*
 * Runs file writes on a small daemon pool while keeping per-key order. submit appends each write
 * to a global submission-order deque and to its key's deque, and only a key's head write is handed
 * to a worker; when it ends, run starts that key's next one. All shared state is guarded by this
 * object's monitor, with notifyAll from run waking blocked submitters and flushes. Completions and
 * failure logs are delivered only by drain or flush on the caller's thread.
 */
package dev.telreren.performance;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background file writer: each key's writes run in order, different keys in parallel, completions are
 * delivered in submission order by the thread that drains or flushes, and submit blocks past its limits.
 */
public final class OrderedPlayerIo {
    private static final Logger LOG = LoggerFactory.getLogger(OrderedPlayerIo.class);

    @FunctionalInterface
    public interface IoTask {
        void run() throws IOException;
    }

    private static final class Write {
        final UUID key;
        final long bytes;
        /**
         * Cleared once the write has run, so what the task captured can be collected while the
         * entry still waits in order for drain.
         */
        IoTask task;
        final Runnable completion;
        /**
         * done and failure are set under the monitor in run and read by drain after it takes the
         * entry under the same monitor.
         */
        boolean done;
        Throwable failure;

        Write(UUID key, long bytes, IoTask task, Runnable completion) {
            this.key = key;
            this.bytes = bytes;
            this.task = task;
            this.completion = completion;
        }
    }

    private final String what;
    private final int maxWrites;
    private final long maxBytes;
    private final ThreadPoolExecutor workers;
    private final ArrayDeque<Write> order = new ArrayDeque<>();
    private final Map<UUID, ArrayDeque<Write>> queues = new HashMap<>();
    private int pending;
    private long pendingBytes;
    private volatile boolean closed;

    /** Player files: four workers, backpressure at 128 writes or 64 MiB. */
    public OrderedPlayerIo() {
        // 64L << 20 is 64 × 1,048,576 bytes, so 64 MiB.
        this("player file", 4, 128, 64L << 20);
    }

    public OrderedPlayerIo(String what, int workers, int maxWrites, long maxBytes) {
        this.what = what;
        this.maxWrites = maxWrites;
        this.maxBytes = maxBytes;
        // The work queue is unbounded; how much is queued is limited by submit's own pending
        // limits rather than by the pool.
        this.workers = new ThreadPoolExecutor(workers, workers, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "Better Claim " + what + " writer");
            thread.setDaemon(true);
            return thread;
        });
        // Idle workers, core ones included, exit after 30 seconds, so an unused writer holds no
        // threads.
        this.workers.allowCoreThreadTimeOut(true);
    }

    public void submit(UUID key, long estimatedBytes, IoTask write, Runnable completion) {
        Write entry = new Write(key, estimatedBytes, write, completion);
        synchronized (this) {
            if (closed) throw new IllegalStateException("Writer closed");
            // A write larger than the limits is still taken once nothing else is pending.
            while (pending > 0 && (pending >= maxWrites || pendingBytes + estimatedBytes > maxBytes)) await();
            // Counters grow before the write is queued, so the next submit already sees it against
            // the limits.
            pending++;
            pendingBytes += estimatedBytes;
            order.addLast(entry);
            ArrayDeque<Write> queue = queues.computeIfAbsent(key, ignored -> new ArrayDeque<>());
            queue.addLast(entry);
            // A key with a write already queued or running gets this one started by run when its
            // predecessor ends; only a key's first write is executed here, outside the lock.
            if (queue.size() > 1) return;
        }
        workers.execute(() -> run(entry));
    }

    private void run(Write entry) {
        Throwable failure = null;
        try {
            // Every Throwable is captured, so the bookkeeping below runs and the key's queue keeps
            // moving even after a failed write.
            entry.task.run();
        } catch (Throwable error) {
            failure = error;
        }
        Write next;
        synchronized (this) {
            entry.task = null;
            entry.failure = failure;
            entry.done = true;
            pending--;
            pendingBytes -= entry.bytes;
            ArrayDeque<Write> queue = queues.get(entry.key);
            // The finished entry is the head of its key's queue, since only heads are ever
            // executed.
            queue.removeFirst();
            next = queue.peekFirst();
            // Dropping the empty queue is what flush(key) and ready(key) wait for.
            if (next == null) queues.remove(entry.key);
            notifyAll();
        }
        // The key's next write is started outside the lock, after this one's bookkeeping is
        // visible.
        if (next != null) workers.execute(() -> run(next));
    }

    private void await() {
        try {
            wait();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before the wait is abandoned with an unchecked
            // exception.
            throw new IllegalStateException("Interrupted while waiting for " + what + " writes", interrupted);
        }
    }

    /** Delivers the completions of the finished writes at the head of submission order and reports failures. */
    public void drain() {
        while (true) {
            Write entry;
            synchronized (this) {
                // Delivery stops at the first unfinished entry even if later ones are done: if
                // write A is submitted before B and B finishes first, nothing is delivered until A
                // ends, then A and B in that order.
                if (order.isEmpty() || !order.peekFirst().done) return;
                entry = order.removeFirst();
            }
            // A failed write is logged and its completion is not run.
            if (entry.failure != null) LOG.error("Could not write {} for {}", what, entry.key, entry.failure);
            else entry.completion.run();
        }
    }

    /** Waits for every pending write, then delivers their completions. */
    public void flush() {
        synchronized (this) {
            while (pending > 0) await();
        }
        // Completions run after the lock is released, so they can submit again without holding the
        // monitor.
        drain();
    }

    /** Waits until this key's writes are on disk; completions stay for the next drain. */
    public synchronized void flush(UUID key) {
        while (queues.containsKey(key)) await();
    }

    public void close() {
        if (closed) return;
        flush();
        // Set after flushing, so writes already pending finish and their completions are delivered
        // before the pool shuts down.
        closed = true;
        workers.shutdown();
    }

    public boolean closed() {
        return closed;
    }

    public synchronized int pending() {
        return pending;
    }

    public synchronized boolean ready(UUID key) {
        // True once no write for the key is queued or running.
        return !queues.containsKey(key);
    }
}
