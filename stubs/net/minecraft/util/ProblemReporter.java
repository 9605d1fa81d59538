// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.util;

import org.slf4j.Logger;

public interface ProblemReporter {
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    class ScopedCollector implements ProblemReporter, AutoCloseable {
        public ScopedCollector(PathElement root, Logger logger) {}
        @Override public void close() {}
    }
}
