// Stand-in for Mojang DataFixerUpper (the host can't be had here): only what TelreRen calls.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.*;

/** Grouped record fields (Pn); the FunctionN of com.mojang.datafixers.util are nested here. */
public interface Products {
    @SuppressWarnings("unchecked") private static <T> T c(Object o) { return (T) o; }

    abstract class Fields<F extends K1> {
        private final App<?, ?>[] f;
        Fields(App<?, ?>[] f) { this.f = f; }
        <R> App<F, R> make(Function<Object[], R> constructor) { return RecordCodecBuilder.join(f, constructor); }
    }
    /**
     * Every apply here ignores its instance argument and joins the fields through
     * RecordCodecBuilder.join, unlike DataFixerUpper, whose Pn.apply combines them through that
     * Applicative instance.
     */
    final class P2<F extends K1, A, B> extends Fields<F> { public P2(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, BiFunction<A, B, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]))); } }
    final class P3<F extends K1, A, B, C> extends Fields<F> { public P3(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function3<A, B, C, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]))); } }
    final class P4<F extends K1, A, B, C, D> extends Fields<F> { public P4(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function4<A, B, C, D, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]))); } }
    final class P5<F extends K1, A, B, C, D, E> extends Fields<F> { public P5(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function5<A, B, C, D, E, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]))); } }
    final class P7<F extends K1, A, B, C, D, E, G, H> extends Fields<F> { public P7(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function7<A, B, C, D, E, G, H, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]))); } }
    final class P14<F extends K1, A, B, C, D, E, G, H, I, J, K, L, M, N, O> extends Fields<F> { public P14(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function14<A, B, C, D, E, G, H, I, J, K, L, M, N, O, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]), c(a[10]), c(a[11]), c(a[12]), c(a[13]))); } }
    interface Function3<A, B, C, R> { R apply(A a, B b, C c); }
    interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
    interface Function7<A, B, C, D, E, G, H, R> { R apply(A a, B b, C c, D d, E e, G g, H h); }
    interface Function14<A, B, C, D, E, G, H, I, J, K, L, M, N, O, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l, M m, N n, O o); }
}
