package app.guard;

import java.io.IOException;

/**
 * Keeps a provider to its request limit; past it the lookup is not made and the answer counts as
 * unanswered.
 */
public final class RateLimitedProvider implements Provider {

    private final Provider provider;
    private final RequestRateLimiter limiter;

    public RateLimitedProvider(Provider provider, RequestRateLimiter limiter) {
        this.provider = provider;
        this.limiter = limiter;
    }

    @Override
    public final String name() {
        return this.provider.name();
    }

    @Override
    public final ProviderResult lookup(String ip) throws IOException, InterruptedException {
        if (!this.limiter.tryAcquire()) {
            return ProviderResult.ofError(this.name(), "l\u00edmite de consultas por minuto alcanzado");
        }
        return this.provider.lookup(ip);
    }
}
