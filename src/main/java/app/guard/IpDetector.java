/*
 * Looks up an IP against every provider in parallel and merges the answers into one cached
 * ScanResult. lookup normalizes the address, serves fresh cache hits at once, and joins callers
 * asking for the same IP onto one shared pending future in inFlight. Each provider runs on a
 * bounded daemon pool, and any failure, timeout or full queue becomes an error result, so the
 * merge always sees one result per provider. The merged score and threat type are cached with a
 * TTL chosen by type before the shared future completes.
 */
package app.guard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class IpDetector implements AutoCloseable {

    private final List<Provider> providers;
    private final DetectorSettings settings;
    private final LongSupplier clock;
    private final Consumer<String> logger;
    private final ThreadPoolExecutor executor;
    public final TtlCache<String, ScanResult> cache;
    /**
     * Maps a normalized IP to the pending future of the lookup in progress, so concurrent requests
     * for one address share one set of provider calls.
     */
    private final ConcurrentHashMap<String, CompletableFuture<ScanResult>> inFlight = new ConcurrentHashMap<>();

    public IpDetector(List<Provider> providers, DetectorSettings settings, LongSupplier clock, Consumer<String> logger) {
        // Copied once, so the provider list and its order are fixed for the detector's lifetime.
        this.providers = List.copyOf(providers);
        this.settings = settings;
        this.clock = clock;
        this.logger = logger == null ? message -> {
        } : logger;
        this.cache = new TtlCache<>(settings.maxEntries, clock);
        AtomicInteger counter = new AtomicInteger();
        // Core and maximum size are equal, so the pool never grows past poolSize; at most 512
        // tasks wait, and AbortPolicy makes the next submit throw, which queryAsync catches.
        this.executor = new ThreadPoolExecutor(
                settings.poolSize,
                settings.poolSize,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(512),
                runnable -> {
                    Thread thread = new Thread(runnable, "ZGuard-Detect-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Lets even core threads exit after 30 idle seconds, so an idle detector holds no threads.
        this.executor.allowCoreThreadTimeOut(true);
    }

    public final int providerCount() {
        return this.providers.size();
    }

    public final CompletableFuture<ScanResult> lookup(String address) {
        java.util.Optional<String> normalized = IpAddresses.normalize(address);
        if (normalized.isEmpty()) {
            // An address that does not normalize fails the future instead of throwing, so callers
            // handle it like any other lookup failure.
            return CompletableFuture.failedFuture(new IllegalArgumentException("IP no v\u00e1lida"));
        }
        String ip = normalized.get();
        java.util.Optional<ScanResult> cached = this.cache.get(ip);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached.get().asCached());
        }
        CompletableFuture<ScanResult> pending = new CompletableFuture<>();
        // putIfAbsent makes exactly one caller the owner that starts provider queries; every later
        // caller gets a copy of the owner's future.
        CompletableFuture<ScanResult> existing = this.inFlight.putIfAbsent(ip, pending);
        if (existing != null) {
            this.logger.accept("consulta compartida para " + IpAddresses.maskIp(ip));
            // A copy is returned so a caller that completes or cancels its own future cannot
            // change the shared one.
            return existing.copy();
        }
        // Another lookup may have filled the cache between the first check and the registration above
        java.util.Optional<ScanResult> cachedAfterRace = this.cache.get(ip);
        if (cachedAfterRace.isPresent()) {
            // Unregisters before completing so no new caller attaches to this future once the
            // answer is known.
            this.inFlight.remove(ip, pending);
            pending.complete(cachedAfterRace.get());
            return pending.copy().thenApply(ScanResult::asCached);
        }
        List<CompletableFuture<ProviderResult>> futures = new ArrayList<>();
        for (Provider provider : this.providers) {
            futures.add(this.queryAsync(provider, ip));
        }
        // The provider futures never fail, because queryAsync maps every error to an error result,
        // so join below does not throw.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(unused -> {
                    List<ProviderResult> providerResults = futures.stream()
                            .map(CompletableFuture::join)
                            .toList();
                    long now = this.clock.getAsLong();
                    int max = 0;
                    int ok = 0;
                    int tor = 0;
                    int vpn = 0;
                    int proxy = 0;
                    int hosting = 0;
                    boolean mobile = false;
                    // Only answered results count; error results add nothing to ok or any tally.
                    for (ProviderResult result : providerResults) {
                        if (!result.ok()) {
                            continue;
                        }
                        ++ok;
                        if (result.mobile()) {
                            mobile = true;
                        }
                        // Tor, VPN and proxy fix a floor of 100, 85 and 75, and hosting 45; the
                        // highest floor wins.
                        boolean positive = result.tor() || result.vpn() || result.proxy();
                        if (result.tor()) {
                            ++tor;
                            max = Math.max(max, 100);
                        }
                        if (result.vpn()) {
                            ++vpn;
                            max = Math.max(max, 85);
                        }
                        if (result.proxy()) {
                            ++proxy;
                            max = Math.max(max, 75);
                        }
                        if (result.hosting()) {
                            ++hosting;
                            max = Math.max(max, 45);
                        }
                        if (result.score() == null) {
                            continue;
                        }
                        // A provider's own score counts in full only when it also flagged Tor, VPN
                        // or proxy; otherwise it is capped at 60. Example: hosting with score 90
                        // gives max(45, 60) = 60.
                        int p = positive ? result.score() : Math.min(result.score(), 60);
                        max = Math.max(max, p);
                    }
                    // Two or more providers agreeing on the same flag add 10, capped at 100; two
                    // VPN answers give 85 + 10 = 95.
                    if (Math.max(Math.max(tor, vpn), Math.max(proxy, hosting)) >= 2) {
                        max = Math.min(100, max + 10);
                    }
                    ThreatType type;
                    // With no answered provider the verdict is UNKNOWN and the score is forced to
                    // 0.
                    if (ok == 0) {
                        type = ThreatType.UNKNOWN;
                        max = 0;
                    } else if (tor > 0) {
                        type = ThreatType.TOR;
                    } else if (vpn > 0) {
                        type = ThreatType.VPN;
                    } else if (proxy > 0) {
                        type = ThreatType.PROXY;
                    } else if (max >= 40) {
                        type = ThreatType.SUSPICIOUS;
                    } else {
                        type = ThreatType.NORMAL;
                    }
                    ScanResult scan = new ScanResult(ip, type, max, mobile, providerResults, now, false);
                    long ttl;
                    if (scan.type() == ThreatType.UNKNOWN) {
                        // Unknown verdicts use their own TTL so a lookup that got no answers is
                        // retried on its own schedule.
                        ttl = this.settings.unknownTtlMs;
                    } else {
                        boolean flagged = switch (scan.type()) {
                            case VPN, PROXY, TOR, SUSPICIOUS -> true;
                            default -> false;
                        };
                        // Clean results with unanswered providers are kept for the shorter of both TTLs
                        ttl = !flagged && scan.countUnanswered() > 0L
                                ? Math.min(this.settings.cacheTtlMs, this.settings.partialTtlMs)
                                : this.settings.cacheTtlMs;
                    }
                    // Cached before the shared future completes, so once inFlight is cleared a new
                    // lookup finds this entry instead of starting again.
                    this.cache.put(ip, scan, ttl);
                    this.logger.accept("an\u00e1lisis de " + IpAddresses.maskIp(ip) + ": " + scan.type() + " (" + scan.score() + "), proveedores sin respuesta: " + scan.countUnanswered());
                    return scan;
                })
                .whenComplete((result, error) -> {
                    // If the merge step throws, the waiting callers get the error and nothing is
                    // cached for this IP.
                    this.inFlight.remove(ip, pending);
                    if (error != null) {
                        pending.completeExceptionally(error);
                    } else {
                        pending.complete(result);
                    }
                });
        return pending.copy();
    }

    private CompletableFuture<ProviderResult> queryAsync(Provider provider, String ip) {
        try {
            // The extra 500 ms lets the provider's own HTTP timeout report first; orTimeout only
            // catches a call that hangs beyond it.
            return CompletableFuture.supplyAsync(() -> IpDetector.querySafely(provider, ip), this.executor)
                    .orTimeout(this.settings.timeoutMs + 500L, TimeUnit.MILLISECONDS)
                    .exceptionally(error -> ProviderResult.ofError(provider.name(), IpDetector.describeError(error)));
        } catch (RejectedExecutionException ex) {
            // A full queue makes the provider count as unanswered instead of failing the whole
            // lookup.
            return CompletableFuture.completedFuture(ProviderResult.ofError(provider.name(), "cola de consultas llena"));
        }
    }

    private static ProviderResult querySafely(Provider provider, String ip) {
        try {
            ProviderResult result = provider.lookup(ip);
            return result != null ? result : ProviderResult.ofError(provider.name(), "respuesta vac\u00eda");
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, so the pool
            // thread still sees it.
            Thread.currentThread().interrupt();
            return ProviderResult.ofError(provider.name(), "consulta interrumpida");
        } catch (Exception ex) {
            return ProviderResult.ofError(provider.name(), IpDetector.describeError(ex));
        }
    }

    private static String describeError(Throwable error) {
        Throwable cause = error;
        // Unwraps CompletionException layers so the message reflects the real cause, such as the
        // TimeoutException raised by orTimeout.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof TimeoutException) {
            return "tiempo de espera agotado";
        }
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            // Exceptions without a message are reported by class name, so the error text is never
            // blank.
            return cause.getClass().getSimpleName();
        }
        // Messages longer than 100 characters are cut to 100 plus an ellipsis.
        if (message.length() > 100) {
            return message.substring(0, 100) + "\u2026";
        }
        return message;
    }

    @Override
    public final void close() {
        // shutdown lets queued provider calls finish but accepts no new ones, so a lookup started
        // after close gets error results for every provider.
        this.executor.shutdown();
        this.cache.entries.clear();
    }

    public record DetectorSettings(long timeoutMs, long cacheTtlMs, long unknownTtlMs, long partialTtlMs, int maxEntries, int poolSize) {
        /**
         * The shorter constructor fixes the cache capacity at 5000 entries.
         */
        public DetectorSettings(long timeoutMs, long cacheTtlMs, long unknownTtlMs, long partialTtlMs, int poolSize) {
            this(timeoutMs, cacheTtlMs, unknownTtlMs, partialTtlMs, 5000, poolSize);
        }
    }
}
