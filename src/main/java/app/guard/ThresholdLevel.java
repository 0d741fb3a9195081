/*
 * Three sensitivity levels with the fixed thresholds 80, 65 and 45, parsed from trimmed text
 * case-insensitively, with the fallback returned for null or unknown names.
 */
package app.guard;

import java.util.Locale;

public enum ThresholdLevel {
    LOW(80),
    BALANCED(65),
    STRICT(45);

    public final int threshold;

    ThresholdLevel(int threshold) {
        this.threshold = threshold;
    }

    public static ThresholdLevel parse(String value, ThresholdLevel fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return ThresholdLevel.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
