/*
 * Bundles a detector with its sensitivity, per-type actions, lookup timeout and labels, and maps
 * each threat type to a fixed display label.
 */
package app.guard;

import java.util.Map;

public record DetectorConfig(
        boolean enabled,
        IpDetector detector,
        ThresholdLevel sensitivity,
        ActionConfig.ActionSet actions,
        boolean skipLocalAddresses,
        long lookupTimeoutMs,
        Map<String, String> labels) {

    public DetectorConfig {
        // Map.copyOf rejects a null map and null keys or values, so labels must be non-null
        // throughout and later changes to the caller's map are not seen.
        labels = Map.copyOf(labels);
    }

    public static String describe(ThreatType type) {
        // The switch expression has no default, so adding a ThreatType constant without a case
        // here fails to compile.
        return switch (type) {
            case UNKNOWN -> "resultado desconocido";
            case NORMAL -> "conexi\u00f3n aparentemente normal";
            case VPN -> "VPN detectada";
            case PROXY -> "proxy detectado";
            case TOR -> "Tor detectado";
            case SUSPICIOUS -> "IP sospechosa";
        };
    }
}
