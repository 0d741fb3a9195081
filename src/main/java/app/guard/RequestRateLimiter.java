package app.guard;

import java.util.ArrayDeque;
import java.util.function.LongSupplier;

/**
 * Grants at most perMinute requests in any 60 s window of the given clock.
 */
public final class RequestRateLimiter {

    private final int perMinute;
    private final LongSupplier clock;
    private final ArrayDeque<Long> granted = new ArrayDeque<>();

    public RequestRateLimiter(int perMinute, LongSupplier clock) {
        this.perMinute = perMinute;
        this.clock = clock;
    }

    public final synchronized boolean tryAcquire() {
        long now = this.clock.getAsLong();
        // Grants older than 60 s leave the window.
        while (!this.granted.isEmpty() && this.granted.peekFirst() <= now - 60_000L) {
            this.granted.pollFirst();
        }
        if (this.granted.size() >= this.perMinute) {
            return false;
        }
        this.granted.addLast(now);
        return true;
    }
}
