/*
 * Names the three responses to a detection and parses them from text, trimmed and
 * case-insensitive, returning the fallback on null or unknown input.
 */
package app.guard;

import java.util.Locale;

public enum Action {
    ALLOW,
    ALERT,
    KICK;

    public static Action parse(String value, Action fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Action.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
