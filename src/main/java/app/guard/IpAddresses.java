package app.guard;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.regex.Pattern;

public final class IpAddresses {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("(?=.*:)[0-9a-fA-F:][0-9a-fA-F:.]*");

    private IpAddresses() {
    }

    /**
     * Canonical text of an IPv4 or IPv6 literal; an IPv4-mapped IPv6 address becomes plain IPv4.
     * Anything else is empty. Only literals reach InetAddress, so no DNS lookup is ever made.
     */
    public static Optional<String> normalize(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String trimmed = text.trim();
        if (!IPV4.matcher(trimmed).matches() && !IPV6.matcher(trimmed).matches()) {
            return Optional.empty();
        }
        try {
            return Optional.of(InetAddress.getByName(trimmed).getHostAddress());
        } catch (UnknownHostException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Hides the host part: 203.0.113.7 becomes 203.0.113.*, an IPv6 address keeps its first four
     * groups.
     */
    public static String maskIp(String ip) {
        Optional<String> normalized = IpAddresses.normalize(ip);
        if (normalized.isEmpty()) {
            return "*";
        }
        String canonical = normalized.get();
        if (canonical.indexOf(':') < 0) {
            return canonical.substring(0, canonical.lastIndexOf('.') + 1) + "*";
        }
        String[] groups = canonical.split(":");
        return String.join(":", groups[0], groups[1], groups[2], groups[3]) + ":*";
    }
}
