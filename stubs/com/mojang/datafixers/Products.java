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
    final class P1<F extends K1, A> extends Fields<F> { public P1(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function<A, R> fn) { return make(a -> fn.apply(c(a[0]))); } }
    final class P2<F extends K1, A, B> extends Fields<F> { public P2(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, BiFunction<A, B, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]))); } }
    final class P3<F extends K1, A, B, C> extends Fields<F> { public P3(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function3<A, B, C, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]))); } }
    final class P4<F extends K1, A, B, C, D> extends Fields<F> { public P4(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function4<A, B, C, D, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]))); } }
    final class P5<F extends K1, A, B, C, D, E> extends Fields<F> { public P5(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function5<A, B, C, D, E, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]))); } }
    final class P6<F extends K1, A, B, C, D, E, G> extends Fields<F> { public P6(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function6<A, B, C, D, E, G, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]))); } }
    final class P7<F extends K1, A, B, C, D, E, G, H> extends Fields<F> { public P7(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function7<A, B, C, D, E, G, H, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]))); } }
    final class P8<F extends K1, A, B, C, D, E, G, H, I> extends Fields<F> { public P8(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function8<A, B, C, D, E, G, H, I, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]))); } }
    final class P9<F extends K1, A, B, C, D, E, G, H, I, J> extends Fields<F> { public P9(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function9<A, B, C, D, E, G, H, I, J, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]))); } }
    final class P10<F extends K1, A, B, C, D, E, G, H, I, J, K> extends Fields<F> { public P10(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function10<A, B, C, D, E, G, H, I, J, K, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]))); } }
    final class P11<F extends K1, A, B, C, D, E, G, H, I, J, K, L> extends Fields<F> { public P11(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function11<A, B, C, D, E, G, H, I, J, K, L, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]), c(a[10]))); } }
    final class P12<F extends K1, A, B, C, D, E, G, H, I, J, K, L, M> extends Fields<F> { public P12(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function12<A, B, C, D, E, G, H, I, J, K, L, M, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]), c(a[10]), c(a[11]))); } }
    final class P13<F extends K1, A, B, C, D, E, G, H, I, J, K, L, M, N> extends Fields<F> { public P13(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function13<A, B, C, D, E, G, H, I, J, K, L, M, N, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]), c(a[10]), c(a[11]), c(a[12]))); } }
    final class P14<F extends K1, A, B, C, D, E, G, H, I, J, K, L, M, N, O> extends Fields<F> { public P14(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function14<A, B, C, D, E, G, H, I, J, K, L, M, N, O, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]), c(a[10]), c(a[11]), c(a[12]), c(a[13]))); } }
    final class P15<F extends K1, A, B, C, D, E, G, H, I, J, K, L, M, N, O, P> extends Fields<F> { public P15(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function15<A, B, C, D, E, G, H, I, J, K, L, M, N, O, P, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]), c(a[10]), c(a[11]), c(a[12]), c(a[13]), c(a[14]))); } }
    final class P16<F extends K1, A, B, C, D, E, G, H, I, J, K, L, M, N, O, P, Q> extends Fields<F> { public P16(App<?, ?>... f) { super(f); }
        public <R> App<F, R> apply(Object instance, Function16<A, B, C, D, E, G, H, I, J, K, L, M, N, O, P, Q, R> fn) { return make(a -> fn.apply(c(a[0]), c(a[1]), c(a[2]), c(a[3]), c(a[4]), c(a[5]), c(a[6]), c(a[7]), c(a[8]), c(a[9]), c(a[10]), c(a[11]), c(a[12]), c(a[13]), c(a[14]), c(a[15]))); } }
    interface Function3<A, B, C, R> { R apply(A a, B b, C c); }
    interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
    interface Function6<A, B, C, D, E, G, R> { R apply(A a, B b, C c, D d, E e, G g); }
    interface Function7<A, B, C, D, E, G, H, R> { R apply(A a, B b, C c, D d, E e, G g, H h); }
    interface Function8<A, B, C, D, E, G, H, I, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i); }
    interface Function9<A, B, C, D, E, G, H, I, J, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j); }
    interface Function10<A, B, C, D, E, G, H, I, J, K, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k); }
    interface Function11<A, B, C, D, E, G, H, I, J, K, L, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l); }
    interface Function12<A, B, C, D, E, G, H, I, J, K, L, M, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l, M m); }
    interface Function13<A, B, C, D, E, G, H, I, J, K, L, M, N, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l, M m, N n); }
    interface Function14<A, B, C, D, E, G, H, I, J, K, L, M, N, O, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l, M m, N n, O o); }
    interface Function15<A, B, C, D, E, G, H, I, J, K, L, M, N, O, P, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l, M m, N n, O o, P p); }
    interface Function16<A, B, C, D, E, G, H, I, J, K, L, M, N, O, P, Q, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l, M m, N n, O o, P p, Q q); }
}
