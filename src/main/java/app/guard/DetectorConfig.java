package app.guard;

import java.util.Map;

public record DetectorConfig(
        boolean enabled,
        IpDetector detector,
        ThresholdLevel sensitivity,
        ActionConfig.ActionSet actions,
        boolean notifyEnabled,
        long cacheMs,
        Map<String, String> labels) {

    /**
     * Map.copyOf makes labels immutable and throws NullPointerException for a null map, key or
     * value.
     */
    public DetectorConfig(boolean enabled, IpDetector detector, ThresholdLevel sensitivity, ActionConfig.ActionSet actions, boolean notifyEnabled, long cacheMs, Map<String, String> labels) {
        Map<String, String> immutableLabels = Map.copyOf(labels);
        this.enabled = enabled;
        this.detector = detector;
        this.sensitivity = sensitivity;
        this.actions = actions;
        this.notifyEnabled = notifyEnabled;
        this.cacheMs = cacheMs;
        this.labels = immutableLabels;
    }

    /**
     * The switch has no default, so a new ThreatType constant fails compilation here until it gets
     * a description.
     */
    public static String describe(ThreatType type) {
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
