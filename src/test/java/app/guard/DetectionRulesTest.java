/*
 * Drives IpDetector and TtlCache directly, with a hand-moved clock and providers that return fixed
 * answers, then checks one configured action through Host. The clock moves only when a test adds
 * to it, so cache expiry is tested to the millisecond. The calls counter shows whether a lookup
 * reached a provider or was answered from the cache or from a query already in flight.
 */
package app.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that detection rests on: the merge, its caching, and the action chosen by level. */
class DetectionRulesTest {
    private final AtomicLong clock = new AtomicLong(1_000L);
    /**
     * Shared by every provider built in this class, with one increment per provider lookup.
     */
    private final AtomicInteger calls = new AtomicInteger();

    /** A provider that always gives the same answer and counts its calls. */
    private Provider answering(ProviderResult result) {
        return new Provider() {
            @Override
            public String name() {
                return result.provider();
            }

            @Override
            public ProviderResult lookup(String ip) {
                DetectionRulesTest.this.calls.incrementAndGet();
                return result;
            }
        };
    }

    /**
     * Every provider made from these results is named p and carries no country or carrier data.
     */
    private static ProviderResult flags(boolean vpn, boolean proxy, boolean tor, boolean hosting, Integer score) {
        return ProviderResult.ofFlags("p", vpn, proxy, tor, hosting, false, score, null, null, null);
    }

    private ScanResult scan(ProviderResult... results) throws Exception {
        List<Provider> providers = new ArrayList<>();
        for (ProviderResult result : results) {
            providers.add(this.answering(result));
        }
        // Each scan gets a fresh detector that is closed afterwards, so nothing stays cached
        // between scans.
        try (IpDetector detector = new IpDetector(providers, new IpDetector.DetectorSettings(1000, 60_000, 10_000, 5_000, 2), this.clock::get, null)) {
            return detector.lookup("192.0.2.1").get();
        }
    }

    private static String typeAndScore(ScanResult result) {
        return result.type() + " " + result.score();
    }

    @Test
    void mergeAppliesFloorsCapBonusAndTypeOrder() throws Exception {
        // A VPN flag alone scores 85, and a provider score of 90 lifts it to 90.
        assertEquals("VPN 85", typeAndScore(this.scan(flags(true, false, false, false, null))));
        assertEquals("VPN 90", typeAndScore(this.scan(flags(true, false, false, false, 90))));
        // A score with no flags is held to 60 and typed SUSPICIOUS, while 39 stays NORMAL.
        assertEquals("SUSPICIOUS 60", typeAndScore(this.scan(flags(false, false, false, false, 90))));
        assertEquals("NORMAL 39", typeAndScore(this.scan(flags(false, false, false, false, 39))));
        // Hosting alone gives SUSPICIOUS 45. A second hosting answer raises it to 55, and two VPN
        // answers give 95 instead of 85.
        assertEquals("SUSPICIOUS 45", typeAndScore(this.scan(flags(false, false, false, true, null))));
        assertEquals("SUSPICIOUS 55", typeAndScore(this.scan(flags(false, false, false, true, null), flags(false, false, false, true, 10))));
        assertEquals("VPN 95", typeAndScore(this.scan(flags(true, false, false, false, null), flags(true, false, false, false, null))));
        // Tor outranks VPN and proxy and scores 100, and VPN outranks proxy when providers
        // disagree.
        assertEquals("TOR 100", typeAndScore(this.scan(flags(true, true, false, false, null), ProviderResult.of("t", true))));
        assertEquals("VPN 85", typeAndScore(this.scan(flags(false, true, false, false, null), flags(true, false, false, false, null))));
        // Only errors, or no providers at all, give UNKNOWN 0.
        assertEquals("UNKNOWN 0", typeAndScore(this.scan(ProviderResult.ofError("p", "x"), ProviderResult.ofError("q", "y"))));
        assertEquals("UNKNOWN 0", typeAndScore(this.scan()));
    }

    @Test
    void cleanResultsWithUnansweredProvidersAndUnknownOnesAreCachedShorter() throws Exception {
        // With one clean answer plus one error, the result stays cached at 4999 ms and expires at
        // exactly 5000 ms.
        List<Provider> providers = List.of(this.answering(flags(false, false, false, false, 0)), this.answering(ProviderResult.ofError("q", "x")));
        try (IpDetector detector = new IpDetector(providers, new IpDetector.DetectorSettings(1000, 60_000, 10_000, 5_000, 2), this.clock::get, null)) {
            assertFalse(detector.lookup("192.0.2.1").get().cached());
            this.clock.addAndGet(4_999L);
            assertTrue(detector.lookup("192.0.2.1").get().cached());
            this.clock.addAndGet(1L);
            assertFalse(detector.lookup("192.0.2.1").get().cached());
            // Two providers times two real queries; the cached lookup made no calls.
            assertEquals(4, this.calls.get());
            // Input that is not an address fails the returned future instead of throwing.
            assertTrue(detector.lookup("not-an-ip").isCompletedExceptionally());
        }
        // With only an error the result is UNKNOWN, which stays cached until exactly 10000 ms.
        try (IpDetector detector = new IpDetector(List.of(this.answering(ProviderResult.ofError("q", "x"))),
                new IpDetector.DetectorSettings(1000, 60_000, 10_000, 5_000, 2), this.clock::get, null)) {
            detector.lookup("192.0.2.1").get();
            this.clock.addAndGet(9_999L);
            assertTrue(detector.lookup("192.0.2.1").get().cached());
            this.clock.addAndGet(1L);
            assertFalse(detector.lookup("192.0.2.1").get().cached());
        }
    }

    @Test
    void concurrentLookupsOfOneAddressShareOneQuery() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Blocks inside lookup until the latch opens, so the first query is still in flight when
        // the second lookup arrives.
        Provider slow = new Provider() {
            @Override
            public String name() {
                return "slow";
            }

            @Override
            public ProviderResult lookup(String ip) throws InterruptedException {
                DetectionRulesTest.this.calls.incrementAndGet();
                release.await();
                return ProviderResult.of("slow", true);
            }
        };
        try (IpDetector detector = new IpDetector(List.of(slow), new IpDetector.DetectorSettings(5000, 60_000, 10_000, 5_000, 2), this.clock::get, null)) {
            CompletableFuture<ScanResult> first = detector.lookup("192.0.2.1");
            // The IPv4-mapped form normalizes to the same address, so this lookup joins the
            // pending query instead of starting another one.
            CompletableFuture<ScanResult> second = detector.lookup("::ffff:192.0.2.1");
            // Cancelling one waiter must leave the shared query running, so the first caller still
            // gets its Tor result.
            second.cancel(true);
            release.countDown();
            assertEquals(ThreatType.TOR, first.get().type());
            assertEquals(1, this.calls.get());
        }
    }

    @Test
    void ttlCacheExpiresAtItsTimeAndEvictsExpiredEntriesFirst() {
        // The clock starts at 1000 ms, and the size check below shows this cache keeps at most two
        // entries.
        TtlCache<String, String> cache = new TtlCache<>(2, this.clock::get);
        cache.put("a", "1", 100L);
        cache.put("b", "2", 10L);
        // A zero lifetime expires at once, so z is never returned.
        cache.put("z", "0", 0L);
        assertEquals(Optional.empty(), cache.get("z"));
        this.clock.addAndGet(10L);
        // At 1010 b has reached its expiry time, which already counts as expired.
        assertEquals(Optional.empty(), cache.get("b"));
        cache.put("b", "2", 10L);
        this.clock.addAndGet(10L);
        // At 1020 the re-added b has expired again, so c takes its place while a survives.
        cache.put("c", "3", 100L);
        assertEquals(Optional.of("1"), cache.get("a"));
        assertEquals(Optional.of("3"), cache.get("c"));
        // Two live entries fill the cache, so one is evicted for d and the size stays 2.
        cache.put("d", "4", 100L);
        assertEquals(2, cache.entries.size());
        assertEquals(Optional.of("4"), cache.get("d"));
    }

    @Test
    void actionFollowsSecurityLevelAndTheUnknownAction(@TempDir Path data) throws Exception {
        try (Host host = new Host(data)) {
            host.edit("config.yml", "security-level: BALANCED", "security-level: LOW");
            String out = host.type("zguard reload", "join Cloud 198.51.100.50", "join Vic 198.51.100.20");
            assertTrue(out.contains("Cloud ha entrado al servidor."));
            assertFalse(out.contains("(Cloud)"));
            assertTrue(out.contains("Vic expulsado"));
            // With every provider off the lookup stays unanswered, so the unknown action alone
            // decides the kick.
            for (String provider : List.of("ip-api:\n    enabled: true", "proxycheck:\n    enabled: true", "tor-exit-list:\n    enabled: true")) {
                host.edit("config.yml", provider, provider.replace("true", "false"));
            }
            host.edit("config.yml", "unknown: ALLOW", "unknown: KICK");
            out = host.type("zguard reload", "join Alex 203.0.113.10");
            assertTrue(out.contains("Alex expulsado: [ZGuard] Conexión bloqueada: resultado desconocido."));
        }
    }
}
