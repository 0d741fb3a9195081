/*
 * Immutable record of one IP scan: threat type, score, mobile flag, provider results, timestamp
 * and a cached flag, which asCached alone sets to true.
 */
package app.guard;

import java.util.List;

public record ScanResult(String ip, ThreatType type, int score, boolean mobile, List<ProviderResult> providers, long timestamp, boolean cached) {
    public ScanResult {
        // Stores an unmodifiable copy; a null list or null element throws NullPointerException.
        providers = List.copyOf(providers);
    }

    public ScanResult(String ip, ThreatType type, List<ProviderResult> providers, long timestamp) {
        this(ip, type, 0, false, providers, timestamp, false);
    }

    public final ScanResult asCached() {
        return new ScanResult(this.ip, this.type, this.score, this.mobile, this.providers, this.timestamp, true);
    }

    /**
     * This counts providers whose ok is false.
     */
    public final long countUnanswered() {
        return this.providers.size() - this.providers.stream().filter(ProviderResult::ok).count();
    }

    /**
     * First non-null, non-blank country in provider order; null when no provider has one.
     */
    public final String primaryCountry() {
        for (ProviderResult provider : this.providers) {
            if (provider.country() == null || provider.country().isBlank()) continue;
            return provider.country();
        }
        return null;
    }
}
