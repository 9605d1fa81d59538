// Stand-in for Mojang DataFixerUpper (the host can't be had here): only what TelreRen calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.*;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }
    /** Runs a body that calls getOrThrow on inner results; the first inner error becomes this result's error. */
    public static <R> DataResult<R> attempt(Supplier<R> body) {
        try { return success(body.get()); } catch (Failure f) { return error(f.message); }
    }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    /**
     * An error in this stub never holds a partial value, so this gives empty on every error,
     * whereas DataFixerUpper's resultOrPartial returns the error's partial result when it has one.
     */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return result();
    }
    public R getOrThrow() {
        if (error != null) throw new Failure(error);
        return value;
    }
    public <U> DataResult<U> map(Function<? super R, ? extends U> f) { return error != null ? error(error) : success(f.apply(value)); }
    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) { return error != null ? error(error) : f.apply(value); }
    @Override public String toString() { return error != null ? "DataResult.Error['" + error.get() + "']" : "DataResult.Success[" + value + "]"; }

    private static final class Failure extends IllegalStateException {
        final Supplier<String> message;
        Failure(Supplier<String> message) { super(message.get()); this.message = message; }
    }
}
