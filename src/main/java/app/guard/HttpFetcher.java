/*
 * Performs bounded HTTP GET requests for the lookup providers and returns the body as UTF-8 text.
 * The shared client never follows redirects, so a 3xx reply counts as a non-2xx failure. The body
 * is read inside the async pipeline with a byte cap, and the caller waits at most one second
 * beyond the request timeout. Every failure reaches the caller as an IOException, except
 * interruption, which is passed on as InterruptedException.
 */
package app.guard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class HttpFetcher {

    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    public static String fetch(URI uri, int timeoutMs, int maxBytes) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(timeoutMs))
                .header("User-Agent", "ZGuard/1.0 (+https://acme.example)")
                .header("Accept", "application/json, text/plain")
                .GET()
                .build();
        // Holds the body stream once it arrives so the timeout and interrupt paths can close it
        // from the waiting thread.
        AtomicReference<InputStream> bodyRef = new AtomicReference<>();
        CompletableFuture<String> future = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> {
                    InputStream stream = response.body();
                    bodyRef.set(stream);
                    try (InputStream body = stream) {
                        int status = response.statusCode();
                        // Rate limiting is reported with its own message so it can be told apart
                        // from other HTTP errors.
                        if (status == 429) {
                            // Checked IOExceptions cannot leave a thenApply lambda, so they are
                            // wrapped here and unwrapped again in the ExecutionException handler
                            // below.
                            throw new UncheckedIOException(new IOException("el proveedor limit\u00f3 las peticiones (HTTP 429)"));
                        }
                        if (status < 200 || status > 299) {
                            throw new UncheckedIOException(new IOException("HTTP " + status));
                        }
                        // The initial buffer is never larger than the cap; a 512-byte cap starts
                        // at 512, anything at or above 8192 starts at 8192.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
                        byte[] chunk = new byte[4096];
                        int total = 0;
                        int read;
                        while ((read = body.read(chunk)) != -1) {
                            // The cap is checked before each chunk is kept; with maxBytes 16384
                            // and full 4096-byte reads, four reads reach exactly 16384 and pass,
                            // and the fifth throws.
                            if ((total += read) > maxBytes) {
                                throw new IOException("respuesta demasiado grande");
                            }
                            buffer.write(chunk, 0, read);
                        }
                        return buffer.toString(StandardCharsets.UTF_8);
                    } catch (IOException failure) {
                        throw new UncheckedIOException(failure);
                    }
                });
        try {
            // The extra second lets the client's own request timeout fire first and report its
            // cause; this wait only catches a read that stalls past it.
            return future.get(timeoutMs + 1000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Cancelling a CompletableFuture does not interrupt the thread doing the read, so the
            // body stream is closed as well when it has already arrived.
            future.cancel(true);
            HttpFetcher.closeQuietly(bodyRef.get());
            throw new IOException("tiempo de espera agotado");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UncheckedIOException) {
                // Hands back the original IOException, so callers see messages such as HTTP 503
                // instead of a wrapper.
                throw ((UncheckedIOException) cause).getCause();
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            // Other failures are reduced to their class name so no raw exception text reaches the
            // caller.
            throw new IOException(cause == null ? "error de red" : cause.getClass().getSimpleName());
        } catch (InterruptedException e) {
            future.cancel(true);
            HttpFetcher.closeQuietly(bodyRef.get());
            throw e;
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
