package app.guard;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The local whitelist: at most 5 addresses, kept in whitelist.yml. Synchronized, so pre-login
 * threads can read it while the command changes it.
 */
public final class RecentIpCache {

    private static final int LIMIT = 5;

    private final File file;
    private final ExecutorService executor;
    private final Set<String> ips = new LinkedHashSet<>();

    public RecentIpCache(File file, ExecutorService executor) {
        this.file = file;
        this.executor = executor;
    }

    public final synchronized void load() {
        this.ips.clear();
        for (String ip : YamlConfiguration.loadConfiguration(this.file).getStringList("ips")) {
            IpAddresses.normalize(ip).ifPresent(this.ips::add);
        }
    }

    public final synchronized boolean contains(String ip) {
        return this.ips.contains(ip);
    }

    public final synchronized int size() {
        return this.ips.size();
    }

    public final synchronized boolean isFull() {
        return this.ips.size() >= LIMIT;
    }

    /** False when the address is already listed. */
    public final synchronized boolean add(String ip) {
        return this.ips.add(ip);
    }

    /** False when the address is not listed. */
    public final synchronized boolean remove(String ip) {
        return this.ips.remove(ip);
    }

    /** A copy, in the order the addresses were added. */
    public final synchronized List<String> getIps() {
        return List.copyOf(this.ips);
    }

    /**
     * Writes the list as it stands when the executor runs the task.
     */
    public final CompletableFuture<Void> saveAsync() {
        return CompletableFuture.runAsync(() -> {
            StringBuilder yaml = new StringBuilder("ips:\n");
            for (String ip : this.getIps()) {
                yaml.append("  - '").append(ip).append("'\n");
            }
            try {
                Files.writeString(this.file.toPath(), yaml, StandardCharsets.UTF_8);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, this.executor);
    }
}
