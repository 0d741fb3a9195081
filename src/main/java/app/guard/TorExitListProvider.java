package app.guard;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Answers from the Tor Project's list of exit addresses, which ZGuard loads from disk and
 * downloads on a schedule.
 */
public final class TorExitListProvider implements Provider {

    public static final URI TOR_LIST_URL = URI.create("https://check.torproject.org/torbulkexitlist");

    public final Path file;
    public final LongSupplier clock;
    public volatile long lastUpdated = 0L;
    public volatile Set<String> exitNodes = Set.of();

    public TorExitListProvider(Path file, LongSupplier clock) {
        this.file = file;
        this.clock = clock;
    }

    /**
     * One address a line; blank lines, # comments and lines that are no address are skipped.
     */
    public static Set<String> parseExitList(String text) {
        Set<String> nodes = new LinkedHashSet<>();
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                IpAddresses.normalize(trimmed).ifPresent(nodes::add);
            }
        }
        return nodes;
    }

    public final void update(Set<String> nodes, long time) {
        this.exitNodes = Set.copyOf(nodes);
        this.lastUpdated = time;
    }

    public final void save(Set<String> nodes) throws IOException {
        Files.createDirectories(this.file.getParent());
        Files.write(this.file, nodes, StandardCharsets.UTF_8);
    }

    @Override
    public final String name() {
        return "tor-exit-list";
    }

    @Override
    public final ProviderResult lookup(String ip) {
        // Until a list is loaded the answer counts as unanswered, not as clean.
        if (this.lastUpdated == 0L) {
            return ProviderResult.ofError(this.name(), "lista de salidas Tor a\u00fan no cargada");
        }
        return ProviderResult.of(this.name(), this.exitNodes.contains(ip));
    }
}
