// Stand-in for Mojang DataFixerUpper (the host can't be had here): only what TelreRen calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products.*;
import com.mojang.datafixers.kinds.*;
import com.mojang.serialization.*;
import java.util.Map;
import java.util.function.Function;

/** One field (getter plus map codec), or a whole record once Products.Pn.apply has joined the fields. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {}

    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return ((RecordCodecBuilder<O, O>) builder.apply(new Instance<>())).codec;
    }

    /** Used by Products: encodes every field, and decodes them all before calling the constructor. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <F extends K1, R> App<F, R> join(App<?, ?>[] f, Function<Object[], R> constructor) {
        RecordCodecBuilder[] fields = java.util.Arrays.copyOf(f, f.length, RecordCodecBuilder[].class);
        return (App) new RecordCodecBuilder<R, R>(Function.identity(), new MapCodec<>() {
            public <T> void encode(R value, DynamicOps<T> ops, Map<T, T> out) {
                for (RecordCodecBuilder field : fields) field.codec.encode(field.getter.apply(value), ops, out);
            }
            public <T> DataResult<R> decode(DynamicOps<T> ops, Map<T, T> in) {
                return DataResult.attempt(() -> {
                    Object[] values = new Object[fields.length];
                    // Decoding stops at the first field that fails and reports only that error,
                    // whereas DataFixerUpper decodes every field and joins the messages of all
                    // failing ones.
                    for (int i = 0; i < fields.length; i++) values[i] = fields[i].codec.decode(ops, in).getOrThrow();
                    return constructor.apply(values);
                });
            }
        });
    }

    /**
     * Only groups of 2, 3, 4, 5, 7 and 14 fields exist here, while DataFixerUpper's Instance
     * offers group for every field count from 1 to 16.
     */
    public static final class Instance<O> {
        public <A, B> P2<Mu<O>, A, B> group(App<Mu<O>, A> a, App<Mu<O>, B> b) { return new P2<>(a, b); }
        public <A, B, C> P3<Mu<O>, A, B, C> group(App<Mu<O>, A> a, App<Mu<O>, B> b, App<Mu<O>, C> c) { return new P3<>(a, b, c); }
        public <A, B, C, D> P4<Mu<O>, A, B, C, D> group(App<Mu<O>, A> a, App<Mu<O>, B> b, App<Mu<O>, C> c, App<Mu<O>, D> d) { return new P4<>(a, b, c, d); }
        public <A, B, C, D, E> P5<Mu<O>, A, B, C, D, E> group(App<Mu<O>, A> a, App<Mu<O>, B> b, App<Mu<O>, C> c, App<Mu<O>, D> d, App<Mu<O>, E> e) { return new P5<>(a, b, c, d, e); }
        public <A, B, C, D, E, F, G> P7<Mu<O>, A, B, C, D, E, F, G> group(App<Mu<O>, A> a, App<Mu<O>, B> b, App<Mu<O>, C> c, App<Mu<O>, D> d, App<Mu<O>, E> e, App<Mu<O>, F> f, App<Mu<O>, G> g) { return new P7<>(a, b, c, d, e, f, g); }
        public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> P14<Mu<O>, A, B, C, D, E, F, G, H, I, J, K, L, M, N> group(App<Mu<O>, A> a, App<Mu<O>, B> b, App<Mu<O>, C> c, App<Mu<O>, D> d, App<Mu<O>, E> e, App<Mu<O>, F> f, App<Mu<O>, G> g, App<Mu<O>, H> h, App<Mu<O>, I> i, App<Mu<O>, J> j, App<Mu<O>, K> k, App<Mu<O>, L> l, App<Mu<O>, M> m, App<Mu<O>, N> n) { return new P14<>(a, b, c, d, e, f, g, h, i, j, k, l, m, n); }
    }
}
