// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration): a YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    /** A missing or unreadable file gives an empty configuration, as on Paper. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                if (new Yaml().load(reader) instanceof Map<?, ?> root) {
                    return new YamlConfiguration(root);
                }
            } catch (IOException | RuntimeException error) {
                Logger.getLogger("Server").severe("No se pudo leer " + file + ": " + error.getMessage());
            }
        }
        return new YamlConfiguration(Map.of());
    }
}
