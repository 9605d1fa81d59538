// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core;

import net.minecraft.core.component.DataComponentMap;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    /** A registered value; its components are bound once registries are filled. */
    class Reference<T> implements Holder<T> {
        private final T value;
        private DataComponentMap components;

        public Reference(T value) { this.value = value; }
        public T value() { return value; }
        public void bindComponents(DataComponentMap components) { this.components = components; }
        public boolean areComponentsBound() { return components != null; }
        public DataComponentMap components() {
            if (components == null) throw new IllegalStateException("Components not bound yet");
            return components;
        }
    }
}
