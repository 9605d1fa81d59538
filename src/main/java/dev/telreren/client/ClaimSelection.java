/*
 * Tracks the chunks picked on the map for the current batch mode, built by a left-button press,
 * drag and release. A drag rebuilds the set as the chunks held before the press plus the rectangle
 * between the press and the pointer, stopping at MAX_CHUNKS. A click without movement on a chunk
 * that was already chosen removes it. Changing mode clears the set, and save and restore copy the
 * mode and chunks.
 */
package dev.telreren.client;

import dev.telreren.network.ClaimActionPayload.Action;
import dev.telreren.network.ClaimActionPayload.Chunk;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class ClaimSelection {
    static final int MAX_CHUNKS = 64;

    /**
     * Insertion-ordered; view is a read-only live view of this set.
     */
    private final Set<Chunk> chunks = new LinkedHashSet<>();
    private final Set<Chunk> view = Collections.unmodifiableSet(chunks);
    private final Set<Chunk> beforeDrag = new LinkedHashSet<>();
    private Action mode = Action.CLAIM;
    private int button;
    private int startX;
    private int startZ;
    private int endX;
    private int endZ;
    private boolean dragging;
    private boolean moved;
    private boolean selectedAtPress;

    Set<Chunk> chunks() {
        return view;
    }

    Action mode() {
        return mode;
    }

    boolean isDragging() {
        return dragging;
    }

    record State(Action mode, Set<Chunk> chunks) {}

    State save() {
        return new State(mode, Set.copyOf(chunks));
    }

    void restore(State state) {
        clear();
        mode = state.mode();
        chunks.addAll(state.chunks());
    }

    void setMode(Action next) {
        if (!next.batch()) throw new IllegalArgumentException("Not a selection mode");
        if (mode == next) return;
        clear();
        mode = next;
    }

    void clear() {
        chunks.clear();
        beforeDrag.clear();
        dragging = false;
    }

    boolean press(int mouseButton, int x, int z) {
        if (mouseButton != 0) return false;
        button = mouseButton;
        startX = endX = x;
        startZ = endZ = z;
        dragging = true;
        moved = false;
        beforeDrag.clear();
        beforeDrag.addAll(chunks);
        Chunk chunk = new Chunk(x, z);
        // Remembers whether the pressed chunk was already chosen, so release can treat a still
        // click as removing it.
        selectedAtPress = chunks.contains(chunk);
        if (chunks.size() < MAX_CHUNKS) chunks.add(chunk);
        return true;
    }

    void drag(int x, int z) {
        if (!dragging || x == endX && z == endZ) return;
        endX = x;
        endZ = z;
        moved = true;
        chunks.clear();
        chunks.addAll(beforeDrag);
        // Fills row by row along z, then x; at 64 chunks the rest is dropped, so a large drag
        // keeps its earlier rows. E.g. press at (0,0) and drag to (2,1) add the six chunks x 0..2,
        // z 0..1.
        outer:
        for (int cz = Math.min(startZ, z); cz <= Math.max(startZ, z); ++cz)
            for (int cx = Math.min(startX, x); cx <= Math.max(startX, x); ++cx) {
                if (chunks.size() >= MAX_CHUNKS) break outer;
                chunks.add(new Chunk(cx, cz));
            }
    }

    boolean release(int mouseButton, int x, int z) {
        if (!dragging || button != mouseButton) return false;
        // Applies the release point first; releasing at the press point leaves moved false because
        // drag returns early.
        drag(x, z);
        if (!moved && selectedAtPress) chunks.remove(new Chunk(startX, startZ));
        dragging = false;
        beforeDrag.clear();
        return true;
    }
}
