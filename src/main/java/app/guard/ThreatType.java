/*
 * Threat categories; copyValues hands each caller its own modifiable array.
 */
package app.guard;

public enum ThreatType {
    VPN,
    PROXY,
    TOR,
    SUSPICIOUS,
    NORMAL,
    UNKNOWN;

    public static ThreatType[] copyValues() {
        return ThreatType.values().clone();
    }
}
