/*
 * Logs detection outcomes in SQLite. configure opens one JDBC connection to a file in the plugin's
 * data folder and creates the detections table if needed. record then inserts one timestamped row
 * per call through that connection. Both methods lock the instance, so one thread at a time uses
 * the shared connection, and record does nothing until configure has opened it.
 */
package app.guard;

import com.dalretix.zguard.ZGuard;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Keeps a row per kick or alert from detection in an SQLite file of the data folder.
 */
public final class DetectionStorage {

    private final ZGuard plugin;
    /**
     * Null until configure opens the database, and null again after a failed open; record checks
     * it before anything else.
     */
    private Connection connection;

    public DetectionStorage(ZGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens or creates the database when database.enabled is set; otherwise nothing is recorded.
     */
    public final synchronized void configure(FileConfiguration config) {
        if (!config.getBoolean("database.enabled", true)) {
            return;
        }
        // A relative name, such as the default detections.db, resolves inside the plugin's data
        // folder.
        File file = new File(this.plugin.getDataFolder(), config.getString("database.file", "detections.db"));
        try {
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = this.connection.createStatement()) {
                // IF NOT EXISTS keeps earlier rows across restarts and reloads, and the
                // autoincrement id keeps rows in insertion order.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS detections ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, player TEXT, ip TEXT, "
                        + "country TEXT, isp TEXT, type TEXT, score INTEGER, action TEXT)");
            }
        } catch (SQLException error) {
            // Cleared even when the connection opened but table creation failed, so record skips
            // instead of inserting into a missing table.
            this.connection = null;
            this.plugin.getLogger().warning("No se pudo abrir la base de datos de detecciones: " + error.getMessage());
        }
    }

    /**
     * SQL failures are logged and swallowed, so no SQLException reaches the caller.
     */
    public final synchronized void record(String player, String maskedIp, String country, String isp, String type, int score, String action) {
        if (this.connection == null) {
            return;
        }
        try (PreparedStatement insert = this.connection.prepareStatement(
                "INSERT INTO detections (time, player, ip, country, isp, type, score, action) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            insert.setLong(1, System.currentTimeMillis());
            insert.setString(2, player);
            insert.setString(3, maskedIp);
            insert.setString(4, country);
            insert.setString(5, isp);
            insert.setString(6, type);
            insert.setInt(7, score);
            insert.setString(8, action);
            insert.executeUpdate();
        } catch (SQLException error) {
            this.plugin.getLogger().warning("No se pudo guardar una detecci\u00f3n: " + error.getMessage());
        }
    }
}
