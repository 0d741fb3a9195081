// Stand-in for the Paper API (org.bukkit.OfflinePlayer).
package org.bukkit;

public interface OfflinePlayer {
    String getName();

    boolean isOnline();
}
