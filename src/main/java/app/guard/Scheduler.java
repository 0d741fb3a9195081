package app.guard;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

/**
 * Runs the plugin's background work on its own pool of daemon threads, so it needs nothing from
 * the server's scheduler and behaves the same on Paper and Folia.
 */
public final class Scheduler {

    private static final long LATER_SECONDS = 5L;
    private static final long REPEAT_MINUTES = 60L;
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ZGuard-Scheduler-" + COUNTER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private Scheduler() {
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        POOL.execute(task);
    }

    /** Runs the task once, a few seconds from now. */
    public static void runLater(Plugin plugin, Runnable task) {
        POOL.schedule(task, LATER_SECONDS, TimeUnit.SECONDS);
    }

    /** Runs the task now and then every hour until the handle is cancelled. */
    public static CancelHandle runRepeating(Plugin plugin, Runnable task) {
        ScheduledFuture<?> future = POOL.scheduleAtFixedRate(task, 0L, REPEAT_MINUTES, TimeUnit.MINUTES);
        return () -> future.cancel(false);
    }

    public static void shutdown() {
        POOL.shutdownNow();
    }

    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    public interface CancelHandle {
        void cancel();
    }
}
