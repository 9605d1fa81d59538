/*
 * Tests the helpers behind the performance options without a server: the per-player ordered
 * writer, the replace-with-backup file writer, the expiry budget and the login queue. The writer
 * tests submit tasks that detect overlap or reordering and hold tasks on latches to show when
 * submit blocks. The budget and queue tests step through ticks and drains by hand and check
 * exactly which items were allowed or run.
 */
package dev.telreren.performance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerformanceRulesTest {
    @Test
    void playerWritesKeepPerPlayerOrderAndCompletionOrder() {
        OrderedPlayerIo io = new OrderedPlayerIo();
        UUID[] players = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        // Starting at -3, -2 and -1 means each player's first write n sees n - 3, so every write
        // expects its player's previous write to be exactly three submissions earlier.
        int[] last = {-3, -2, -1};
        List<Integer> completed = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            int n = i, p = i % 3;
            // A write overlapping or overtaking an earlier one of its player fails and delivers nothing.
            io.submit(players[p], 10, () -> {
                int before = last[p];
                // MIN_VALUE marks a write in progress; another write of the same player running
                // now would read it and throw.
                last[p] = Integer.MIN_VALUE;
                Thread.yield();
                if (before != n - 3) throw new IOException("out of order");
                last[p] = n;
            }, () -> completed.add(n));
        }
        io.flush();
        // Completions must arrive in submission order across all players, 0 to 59, and none may be
        // missing, which would mean a failed write.
        assertEquals(IntStream.range(0, 60).boxed().toList(), completed);
        assertTrue(io.ready(players[0]));
        io.close();
        // After close, any submit throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> io.submit(players[0], 1, () -> { }, () -> { }));
    }

    @Test
    void playerWritesWaitPastTheirLimitsAndFailuresDeliverNothing() throws Exception {
        OrderedPlayerIo io = new OrderedPlayerIo("test", 4, 2, 100);
        CountDownLatch held = new CountDownLatch(1);
        UUID slow = UUID.randomUUID();
        List<String> completed = Collections.synchronizedList(new ArrayList<>());
        io.submit(slow, 60, () -> await(held), () -> completed.add("a"));
        io.submit(UUID.randomUUID(), 30, () -> await(held), () -> completed.add("b"));
        // slow still has a held write pending, so it is not ready.
        assertFalse(io.ready(slow));
        // With the 60- and 30-sized writes held, even a size-1 submit for a third player blocks
        // until they are released.
        waiting(() -> io.submit(UUID.randomUUID(), 1, () -> { }, () -> completed.add("c")), held);
        // Past the byte limit: a single larger write is still taken while nothing else is pending.
        CountDownLatch large = new CountDownLatch(1);
        io.submit(slow, 500, () -> await(large), () -> completed.add("large"));
        // The failing write waits behind the large one and then throws, so "failed" is never
        // added.
        waiting(() -> io.submit(slow, 1, () -> { throw new IOException("disk full"); }, () -> completed.add("failed")), large).join();
        io.flush(slow);
        assertTrue(io.ready(slow));
        io.flush();
        // The completions run in submission order, without the failed write.
        assertEquals(List.of("a", "b", "c", "large"), completed);
        io.close();
    }

    // Starts the submit on another thread, checks it waits, then releases the held writes.
    private static Thread waiting(Runnable submit, CountDownLatch held) throws InterruptedException {
        Thread thread = new Thread(submit);
        thread.start();
        // The submit must still be blocked after 200 ms; after the release, 5000 ms bounds how
        // long it may take to finish.
        thread.join(200);
        assertTrue(thread.isAlive(), "the submit waits");
        held.countDown();
        thread.join(5000);
        assertFalse(thread.isAlive());
        return thread;
    }

    static void await(CountDownLatch latch) throws IOException {
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            // Interruption is wrapped so await can run inside write tasks, which may throw
            // IOException.
            throw new IOException(interrupted);
        }
    }

    @Test
    void fileWriterKeepsBackupAndLeavesOriginalOnFailure(@TempDir Path root) throws IOException {
        Path file = root.resolve("a/b/claims.dat"), backup = root.resolve("a/b/claims.dat_old");
        // Two replaces leave the second text in the file and the first in the backup.
        for (String text : List.of("one", "two")) PlayerFileWriter.replace(file, backup, temporary -> Files.writeString(temporary, text));
        // A failing write must throw and leave both the file and its backup as they were.
        assertThrows(IOException.class, () -> PlayerFileWriter.replace(file, backup, temporary -> {
            throw new IOException("failed");
        }));
        assertEquals(List.of("two", "one"), List.of(Files.readString(file), Files.readString(backup)));
        try (var files = Files.list(file.getParent())) {
            // Only the file and its backup remain in the folder.
            assertEquals(2, files.count(), "no temporary file left");
        }
    }

    @Test
    void expiryBudgetBoundsItsDeferrals() {
        ExpiryBudget<Object> budget = new ExpiryBudget<>(1, 20, 2);
        Object a = new Object();
        budget.beginTick();
        // One expires now, two are deferred, and past that bound the next is not deferred.
        assertEquals(List.of(true, false, false, true), List.of(budget.mayExpire(new Object()), budget.mayExpire(a),
                budget.mayExpire(new Object()), budget.mayExpire(new Object())));
        budget.endTick();
        budget.beginTick();
        // In the next tick a is still deferred while a new object expires.
        assertEquals(List.of(true, false), List.of(budget.mayExpire(new Object()), budget.mayExpire(a)));
        budget.endTick();
        // The deferred one not met again is forgotten, and a renewed one is dropped: room for two.
        budget.renewed(a);
        budget.beginTick();
        assertEquals(List.of(true, false, false, true), List.of(budget.mayExpire(new Object()), budget.mayExpire(new Object()),
                budget.mayExpire(new Object()), budget.mayExpire(new Object())));
    }

    @Test
    void loginQueueRunsTwoReadyStepsAndSkipsPlayersNotReady() {
        QueuedLogins.LoginQueue queue = new QueuedLogins.LoginQueue();
        List<String> ran = new ArrayList<>();
        boolean[] ready = {false};
        Object first = new Object();
        queue.offer(first, () -> true, () -> ready[0], () -> ran.add("first"));
        // A second offer under an existing key is refused and returns false.
        assertFalse(queue.offer(first, () -> true, () -> true, () -> ran.add("again")));
        Object gone = new Object();
        queue.offer(gone, () -> false, () -> true, () -> ran.add("gone"));
        for (String name : List.of("a", "b", "c")) queue.offer(name, () -> true, () -> true, () -> {
            ran.add(name);
            // Each step that runs removes c, so c is gone before its turn comes.
            queue.remove("c");
        });
        // first is not ready, and gone never runs in any drain; of the ready steps, two run: a and
        // b.
        queue.drain(2, Long.MAX_VALUE);
        assertEquals(List.of("a", "b"), ran, "a player with pending files is skipped, not waited for");
        queue.drain(2, 0);
        assertEquals(List.of("a", "b"), ran, "c was removed while a step ran");
        ready[0] = true;
        queue.offer("d", () -> true, () -> true, () -> ran.add("d"));
        // With a zero time budget only one step runs even with no step count limit, so first runs
        // and d waits.
        queue.drain(Integer.MAX_VALUE, 0);
        assertEquals(List.of("a", "b", "first"), ran, "the budget is checked between steps");
        queue.drain(Integer.MAX_VALUE, Long.MAX_VALUE);
        // d ran in the unbounded drain before the queue was cleared.
        queue.clear();
        assertEquals(List.of("a", "b", "first", "d"), ran);
    }
}
