// Stand-in for Mojang DataFixerUpper (the host can't be had here): only what TelreRen calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.*;

/** Maps and lists go through java.util types instead of DFU's MapLike and Pair. */
public interface DynamicOps<T> {
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    T createMap(Map<T, T> map);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Map<T, T>> getMap(T input);
    default T createBoolean(boolean value) { return createNumeric((byte) (value ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
}
