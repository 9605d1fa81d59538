// Stand-in for Mojang DataFixerUpper (the host can't be had here): only what TelreRen calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.*;
import java.util.function.Function;

/** The fields of one map; encode reports errors by throwing through DataResult.getOrThrow. */
public abstract class MapCodec<A> {
    public abstract <T> void encode(A input, DynamicOps<T> ops, Map<T, T> out);
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<T, T> input);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
    public <B> MapCodec<B> flatXmap(Function<? super A, DataResult<B>> to, Function<? super B, DataResult<A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> void encode(B b, DynamicOps<T> ops, Map<T, T> out) { self.encode(from.apply(b).getOrThrow(), ops, out); }
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<T, T> in) { return self.decode(ops, in).flatMap(to); }
        };
    }
    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
    }
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A a) {
                return DataResult.attempt(() -> {
                    Map<T, T> out = new LinkedHashMap<>();
                    self.encode(a, ops, out);
                    return ops.createMap(out);
                });
            }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T t) { return ops.getMap(t).flatMap(m -> self.decode(ops, m)); }
        };
    }
}
