/*
 * One provider's answer: flags, an optional 0 to 100 score, location and ISP, or an error. The
 * canonical constructor normalizes the values, and the factories build the success and failure
 * shapes.
 */
package app.guard;

import java.util.Objects;

public record ProviderResult(
        String provider,
        boolean ok,
        boolean vpn,
        boolean proxy,
        boolean tor,
        boolean hosting,
        boolean mobile,
        Integer score,
        String error,
        String countryCode,
        String country,
        String isp) {

    public ProviderResult {
        // The provider name is required, since it labels every result.
        Objects.requireNonNull(provider, "provider");
        if (score != null) {
            // Scores are clamped, so 130 becomes 100 and -5 becomes 0; null stays null and means
            // no score.
            score = Math.max(0, Math.min(100, score));
        }
        if (error == null) {
            // Errors are never null, so successful results carry an empty string.
            error = "";
        }
    }

    public static ProviderResult of(String provider, boolean tor) {
        // Builds a successful result that carries only the Tor flag.
        return new ProviderResult(provider, true, false, false, tor, false, false, null, null, null, null, null);
    }

    public static ProviderResult ofFlags(String provider, boolean vpn, boolean proxy, boolean tor, boolean hosting, boolean mobile, Integer score, String countryCode, String country, String isp) {
        return new ProviderResult(provider, true, vpn, proxy, tor, hosting, mobile, score, null, countryCode, country, isp);
    }

    public static ProviderResult ofError(String provider, String error) {
        // Marks the result as not ok with every flag false and no score, so the detector skips it
        // when merging.
        return new ProviderResult(provider, false, false, false, false, false, false, null, error, null, null, null);
    }
}
