/*
 * Keeps criterion entries in insertion order and caches, for each trigger context, the subset that
 * the possible predicate accepts. The cache is an access-ordered map capped at maxContexts, so the
 * least recently asked context is dropped first. Any change to the entries through put, remove,
 * clear or the entry set iterator empties the whole cache, so no stale subset survives.
 */
package dev.telreren.performance;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * A criterion map that also answers which of its entries can match a trigger context. The answers of
 * the most recent contexts are kept until the map changes.
 */
public class CandidateMap<K, V, C> extends AbstractMap<K, V> {
    private final Map<K, V> entries = new LinkedHashMap<>();
    private final Map<C, Map<K, V>> candidates;
    private final BiPredicate<? super V, ? super C> possible;

    protected CandidateMap(int maxContexts, BiPredicate<? super V, ? super C> possible) {
        this.possible = possible;
        // Access order plus removeEldestEntry makes this a small LRU cache: with maxContexts 2,
        // asking for A, then B, then A again and then C evicts B.
        this.candidates = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<C, Map<K, V>> eldest) {
                return size() > maxContexts;
            }
        };
    }

    /** The entries that can match the context, in map order; all of them for a null context. */
    public Map<K, V> candidates(C context) {
        if (context == null) return this;
        // Contexts are cache keys, so they need consistent equals and hashCode, and the first call
        // for a context scans all entries once.
        return candidates.computeIfAbsent(context, ignored -> {
            Map<K, V> found = new LinkedHashMap<>();
            entries.forEach((key, value) -> {
                if (possible.test(value, context)) found.put(key, value);
            });
            return Collections.unmodifiableMap(found);
        });
    }

    @Override
    public V get(Object key) {
        // Goes straight to the backing map instead of AbstractMap's linear scan of entrySet.
        return entries.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    @Override
    public V put(K key, V value) {
        candidates.clear();
        return entries.put(key, value);
    }

    @Override
    public V remove(Object key) {
        candidates.clear();
        return entries.remove(key);
    }

    @Override
    public void clear() {
        candidates.clear();
        entries.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<Map.Entry<K, V>> iterator = entries.entrySet().iterator();
                return new Iterator<>() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        return iterator.next();
                    }

                    // AbstractMap's keySet and values views remove through this iterator, so
                    // clearing the cache here keeps those paths from leaving stale subsets.
                    @Override
                    public void remove() {
                        candidates.clear();
                        iterator.remove();
                    }
                };
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }
}
