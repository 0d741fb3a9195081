package app.guard;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

import standin.OutsideServices;
import standin.StandInServer;

/**
 * The plug-in's compiled classes and resources as the stand-in server runs them, on a data folder
 * of the test's, with the outside-service stand-ins of this JVM.
 */
final class Host implements AutoCloseable {
    /** What the outside-service stand-ins print, such as the Discord embeds they receive. */
    static final ByteArrayOutputStream SERVICES = new ByteArrayOutputStream();

    static {
        startServices(null);
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StandInServer server = new StandInServer(new PrintStream(this.out, true, StandardCharsets.UTF_8));
    final Path data;
    final JavaPlugin plugin;

    Host(Path data) throws Exception {
        this.data = data;
        this.plugin = this.server.load(Path.of("target/classes"), data.toFile());
        // The first Tor list refresh reports, updated or refused, before anything is typed.
        this.await("salidas Tor");
    }

    /** Points this JVM at outside-service stand-ins answering from the CSV (null: the default one). */
    static void startServices(Path csv) {
        try {
            OutsideServices.start(csv, new PrintStream(SERVICES, true, StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Types the lines and returns everything printed so far. */
    String type(String... lines) throws Exception {
        for (String line : lines) {
            this.server.run(line);
        }
        return this.output();
    }

    String output() {
        return this.out.toString(StandardCharsets.UTF_8);
    }

    /** Waits up to 10 s for the text to be printed by the server, or by the services when it starts with [Discord]. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String printed = text.startsWith("[Discord]") ? SERVICES.toString(StandardCharsets.UTF_8) : this.output();
            if (printed.contains(text)) {
                return printed;
            }
            Thread.sleep(50);
        }
        return fail("Not printed: " + text + "\n" + this.output());
    }

    /** Replaces text in a file of the data folder. */
    void edit(String file, String from, String to) throws Exception {
        Path path = this.data.resolve(file);
        String text = Files.readString(path);
        if (!text.contains(from)) {
            fail(file + " lacks " + from);
        }
        Files.writeString(path, text.replace(from, to));
    }

    @Override
    public void close() {
        this.server.stop();
    }
}
