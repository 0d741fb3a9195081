/*
 * Size-bounded cache on a ConcurrentHashMap where each entry expires ttlMillis after put, measured
 * by the injected clock. get removes expired entries lazily when they are read, and put makes room
 * only when a new key meets a full map.
 */
package app.guard;

import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

public final class TtlCache<K, V> {
    public final ConcurrentHashMap<K, Entry<V>> entries = new ConcurrentHashMap<>();
    private final int maxEntries;
    private final LongSupplier clock;

    public TtlCache(int maxEntries, LongSupplier clockMillis) {
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries debe ser mayor que 0");
        }
        this.maxEntries = maxEntries;
        this.clock = clockMillis;
    }

    public final Optional<V> get(K key) {
        Entry<V> entry = this.entries.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        // An entry counts as expired at its exact expiry millisecond; the two-argument remove
        // deletes it only if it is still this entry, so a newer put for the key is kept.
        if (entry.expiresAt <= this.clock.getAsLong()) {
            this.entries.remove(key, entry);
            return Optional.empty();
        }
        return Optional.of(entry.value);
    }

    public final void put(K key, V value, long ttlMillis) {
        // Non-positive TTLs store nothing and leave any earlier entry in place.
        if (ttlMillis <= 0L) {
            return;
        }
        if (this.entries.size() >= this.maxEntries && !this.entries.containsKey(key)) {
            // Drop expired entries first, then evict arbitrary keys until there is room for one more.
            long expiredBefore = this.clock.getAsLong();
            this.entries.entrySet().removeIf(entry -> entry.getValue().expiresAt <= expiredBefore);
            // Example: maxEntries 3 with three live entries left after the purge gives 3 - 3 + 1 =
            // 1 eviction; two live entries give 0, so none.
            int missing = this.entries.size() - this.maxEntries + 1;
            if (missing > 0) {
                Iterator<K> remaining = this.entries.keySet().iterator();
                for (int removed = 0; removed < missing && remaining.hasNext(); ++removed) {
                    remaining.next();
                    remaining.remove();
                }
            }
        }
        this.entries.put(key, new Entry<V>(value, this.clock.getAsLong() + ttlMillis));
    }

    static record Entry<V> (V value, long expiresAt) {
    }
}
