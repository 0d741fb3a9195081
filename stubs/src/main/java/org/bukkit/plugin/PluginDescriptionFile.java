// Stand-in for the Paper API (org.bukkit.plugin.PluginDescriptionFile): what plugin.yml declares.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
