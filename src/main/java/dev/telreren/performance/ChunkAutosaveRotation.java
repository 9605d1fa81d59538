package dev.telreren.performance;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/** Moves the chunks an eager save pass could not save yet to the back of the save queue. */
public final class ChunkAutosaveRotation {
    private final LongArrayList deferred = new LongArrayList();

    public void remember(long chunkPos) {
        deferred.add(chunkPos);
    }

    // Only positions still queued are moved; saved or dropped ones are not added again.
    public void rotate(LongSet chunksToEagerlySave) {
        LongLinkedOpenHashSet queue = (LongLinkedOpenHashSet) chunksToEagerlySave;
        for (int i = 0; i < deferred.size(); i++) {
            long chunkPos = deferred.getLong(i);
            if (queue.contains(chunkPos)) queue.addAndMoveToLast(chunkPos);
        }
    }

    public void clear() {
        deferred.clear();
    }
}
