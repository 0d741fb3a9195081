/*
 * Checks the lookup and helper classes through observable results only. The HTTP and provider
 * tests go through a ScriptedProxy that answers every request with one status and body. Each proxy
 * sits in try-with-resources, so the JVM proxy port is restored before the next case. The address,
 * rate-limit, Tor-list and webhook tests call their classes directly, with an injected clock or a
 * parsed list in place of network traffic.
 */
package app.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** The rules under the providers: HTTP errors, service replies, addresses, limits, the Tor list and webhooks. */
class ProvidersTest {

    /**
     * Any exception from fetch propagates only after the proxy is closed and the port is restored.
     */
    private static String fetchThrough(int status, String body, int maxBytes) throws Exception {
        try (ScriptedProxy proxy = new ScriptedProxy(status, body)) {
            return HttpFetcher.fetch(URI.create("http://fetch.test/"), 2000, maxBytes);
        }
    }

    @Test
    void fetchFailsOnErrorStatusRateLimitAndOversizedBody() throws Exception {
        // A 2-byte body with maxBytes 2 passes, while the 3-byte body in the last assertion fails,
        // so the limit is inclusive.
        assertEquals("ok", fetchThrough(200, "ok", 2));
        assertEquals("HTTP 500", assertThrows(IOException.class, () -> fetchThrough(500, "x", 100)).getMessage());
        // A redirect status is an error here and is not followed.
        assertEquals("HTTP 302", assertThrows(IOException.class, () -> fetchThrough(302, "", 100)).getMessage());
        // For 429 the message only has to contain "HTTP 429", so it may carry extra text.
        assertTrue(assertThrows(IOException.class, () -> fetchThrough(429, "", 100)).getMessage().contains("HTTP 429"));
        assertEquals("respuesta demasiado grande", assertThrows(IOException.class, () -> fetchThrough(200, "abc", 2)).getMessage());
    }

    @Test
    void ipApiErrorStatusIsAnErrorResultAndAnIncompleteReplyThrows() throws Exception {
        // A "fail" status comes back as a non-ok result carrying the service message, not as an
        // exception.
        try (ScriptedProxy proxy = new ScriptedProxy(200, "{\"status\":\"fail\",\"message\":\"reserved range\"}")) {
            ProviderResult result = new IpApiProvider("", 2000).lookup("192.0.2.1");
            assertFalse(result.ok());
            assertEquals("ip-api respondió fail: reserved range", result.error());
        }
        // This success reply is treated as incomplete and throws rather than giving a result; it
        // also covers a non-empty key.
        try (ScriptedProxy proxy = new ScriptedProxy(200, "{\"status\":\"success\",\"proxy\":\"true\",\"hosting\":false}")) {
            assertThrows(IOException.class, () -> new IpApiProvider("key", 2000).lookup("192.0.2.1"));
        }
    }

    @Test
    void proxyCheckReadsOkAndWarningAndRejectsOtherStatusesAndMissingAddresses() throws Exception {
        // "warning" is accepted like "ok"; type TOR sets only tor, and the risk string "90"
        // becomes score 90.
        try (ScriptedProxy proxy = new ScriptedProxy(200, "{\"status\":\"warning\",\"192.0.2.1\":{\"proxy\":\"yes\",\"type\":\"TOR\",\"risk\":\"90\"}}")) {
            ProviderResult result = new ProxyCheckProvider("", 2000).lookup("192.0.2.1");
            assertTrue(result.tor() && !result.vpn() && !result.proxy());
            assertEquals(90, result.score());
        }
        // With no risk field the score stays null, and type HTTP sets only proxy.
        try (ScriptedProxy proxy = new ScriptedProxy(200, "{\"status\":\"ok\",\"192.0.2.1\":{\"proxy\":\"yes\",\"type\":\"HTTP\"}}")) {
            ProviderResult result = new ProxyCheckProvider("", 2000).lookup("192.0.2.1");
            assertTrue(result.proxy() && !result.vpn() && !result.tor());
            assertEquals(null, result.score());
        }
        // The 90-character message is cut to 80 characters plus an ellipsis; the key contains a
        // space.
        try (ScriptedProxy proxy = new ScriptedProxy(200, "{\"status\":\"denied\",\"message\":\"" + "x".repeat(90) + "\"}")) {
            ProviderResult result = new ProxyCheckProvider("k y", 2000).lookup("192.0.2.1");
            assertEquals("proxycheck respondió denied: " + "x".repeat(80) + "\u2026", result.error());
        }
        // An "ok" reply with no entry for the queried address throws.
        try (ScriptedProxy proxy = new ScriptedProxy(200, "{\"status\":\"ok\"}")) {
            assertThrows(IOException.class, () -> new ProxyCheckProvider("", 2000).lookup("192.0.2.1"));
        }
    }

    @Test
    void addressesAreNormalizedWithoutLookupsAndMasked() {
        // Input is trimmed; an IPv4-mapped IPv6 form becomes plain IPv4, and IPv6 is expanded to
        // lower-case groups without zero compression.
        assertEquals(Optional.of("203.0.113.7"), IpAddresses.normalize(" 203.0.113.7 "));
        assertEquals(Optional.of("198.51.100.1"), IpAddresses.normalize("::ffff:198.51.100.1"));
        assertEquals(Optional.of("2001:db8:0:0:0:0:0:1"), IpAddresses.normalize("2001:DB8::1"));
        // "localhost" is rejected, so names are never resolved; malformed octet counts, values
        // over 255 and a double "::" give empty.
        for (String invalid : new String[] {null, "", "localhost", "1.2.3", "256.1.1.1", "1.2.3.4.5", "gg::1", "::1::2"}) {
            assertEquals(Optional.empty(), IpAddresses.normalize(invalid), invalid);
        }
        // IPv4 hides the last octet, while IPv6 keeps the first four groups.
        assertEquals("203.0.113.*", IpAddresses.maskIp("203.0.113.7"));
        assertEquals("2001:db8:0:0:*", IpAddresses.maskIp("2001:db8::1"));
    }

    @Test
    void rateLimiterGrantsPerMinuteInASlidingWindow() {
        AtomicLong clock = new AtomicLong(1_000_000L);
        RequestRateLimiter limiter = new RequestRateLimiter(2, clock::get);
        assertTrue(limiter.tryAcquire());
        clock.addAndGet(30_000L);
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        // With a limit of 2 per minute, grants sit at t and t+30000; at t+59999 the first is still
        // inside the 60-second window, at t+60000 it drops out, and one more grant fills the
        // window again.
        clock.addAndGet(29_999L);
        assertFalse(limiter.tryAcquire());
        clock.addAndGet(1L);
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
    }

    @Test
    void torListParsesAddressesOnlyAndAnswersOnceLoaded() {
        // Comments, blank lines, surrounding spaces and CRLF are handled, "not-an-ip" is dropped
        // and the mapped address is normalized.
        Set<String> nodes = TorExitListProvider.parseExitList("# exits\n\n192.0.2.1\r\n  192.0.2.2  \nnot-an-ip\n::ffff:192.0.2.3\n#192.0.2.4\n");
        assertEquals(Set.of("192.0.2.1", "192.0.2.2", "192.0.2.3"), nodes);
        TorExitListProvider provider = new TorExitListProvider(null, () -> 5L);
        // Before any update the provider has no list, so lookups are not ok.
        assertFalse(provider.lookup("192.0.2.1").ok());
        provider.update(nodes, 5L);
        assertTrue(provider.lookup("192.0.2.1").tor());
        // Once loaded, an address missing from the list reports tor false.
        assertFalse(provider.lookup("192.0.2.9").tor());
    }

    @Test
    void webhookIsKeptOnlyUnderDiscordWebhookPrefixes() {
        DiscordNotifier notifier = new DiscordNotifier();
        // An https webhook on discord.com is kept and enables threat alerts.
        notifier.configure("https://discord.com/api/webhooks/1/a", true, "", "", 0, true, true, true);
        assertTrue(notifier.isThreatAlertEnabled());
        // A foreign host, plain http or a blank value each leave the notifier disabled.
        for (String url : new String[] {"https://discord.example/api/webhooks/1/a", "http://discord.com/api/webhooks/1/a", " "}) {
            notifier.configure(url, true, "", "", 0, true, true, true);
            assertFalse(notifier.enabled, url);
        }
        notifier.configure("https://canary.discord.com/api/webhooks/1/a", true, "", "", 0, false, true, true);
        // Here the sixth configure argument is false and threat alerts read as off.
        assertFalse(notifier.isThreatAlertEnabled());
        // Stops the notifier's executor so its threads do not outlive the test.
        notifier.executor.shutdown();
    }
}
