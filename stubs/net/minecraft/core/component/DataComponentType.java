// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public interface DataComponentType<T> {
    /** Null for components that are not saved. */
    Codec<T> codec();

    static <T> Builder<T> builder() { return new Builder<>(); }

    final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public DataComponentType<T> build() {
            Codec<T> saved = codec;
            return () -> saved;
        }
    }
}
