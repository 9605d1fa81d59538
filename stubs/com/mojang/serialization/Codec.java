// Stand-in for Mojang DataFixerUpper (the host can't be had here): only what TelreRen calls.
package com.mojang.serialization;

import java.util.*;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T t) { return ops.getBooleanValue(t); }
    };
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
        public <T> DataResult<String> parse(DynamicOps<T> ops, T t) { return ops.getStringValue(t); }
    };
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    private static <A extends Number> Codec<A> number(Function<Number, A> cast) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A v) { return DataResult.success(ops.createNumeric(v)); }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(cast); }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
                return DataResult.attempt(() -> {
                    Map<T, T> out = new LinkedHashMap<>();
                    map.forEach((k, v) -> out.put(keys.encodeStart(ops, k).getOrThrow(), values.encodeStart(ops, v).getOrThrow()));
                    return ops.createMap(out);
                });
            }
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T t) {
                return DataResult.attempt(() -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    ops.getMap(t).getOrThrow().forEach((k, v) -> out.put(keys.parse(ops, k).getOrThrow(), values.parse(ops, v).getOrThrow()));
                    return out;
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> list) {
                return DataResult.attempt(() -> ops.createList(list.stream().map(a -> self.encodeStart(ops, a).getOrThrow())));
            }
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T t) {
                return DataResult.attempt(() -> ops.getStream(t).getOrThrow().map(e -> self.parse(ops, e).getOrThrow()).toList());
            }
        };
    }

    default <B> Codec<B> flatXmap(Function<? super A, DataResult<B>> to, Function<? super B, DataResult<A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B b) { return from.apply(b).flatMap(a -> self.encodeStart(ops, a)); }
            public <T> DataResult<B> parse(DynamicOps<T> ops, T t) { return self.parse(ops, t).flatMap(to); }
        };
    }
    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
    }
    default <B> Codec<B> comapFlatMap(Function<? super A, DataResult<B>> to, Function<? super B, ? extends A> from) {
        return flatXmap(to, b -> DataResult.success(from.apply(b)));
    }

    default MapCodec<A> fieldOf(String name) {
        // The missing-key error here names only the key; DataFixerUpper's field decoder also
        // appends the map it looked in.
        return optionalFieldOf(name).flatXmap(o -> o.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + name)),
                a -> DataResult.success(Optional.of(a)));
    }
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> void encode(Optional<A> value, DynamicOps<T> ops, Map<T, T> out) {
                value.ifPresent(a -> out.put(ops.createString(name), self.encodeStart(ops, a).getOrThrow()));
            }
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<T, T> in) {
                T t = in.get(ops.createString(name));
                return t == null ? DataResult.success(Optional.empty()) : self.parse(ops, t).map(Optional::of);
            }
        };
    }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
