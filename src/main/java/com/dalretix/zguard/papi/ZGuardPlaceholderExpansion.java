/*
 * Exposes plugin counters and fixed status labels to PlaceholderAPI under the "zguard" identifier,
 * so placeholders such as the analyzed, blocked and block-rate values read live totals from the
 * plugin each time they are requested. The constructor stores the plugin, and each lookup is
 * answered by onRequest.
 */
package com.dalretix.zguard.papi;

import com.dalretix.zguard.ZGuard;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class ZGuardPlaceholderExpansion extends PlaceholderExpansion {

    private final ZGuard plugin;

    public ZGuardPlaceholderExpansion(ZGuard plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "zguard";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing lets "Blocked" and "BLOCKED" both reach the blocked case; no case reads the
        // player argument.
        switch (params.toLowerCase()) {
            case "edition":
                return "FREE";
            case "status":
                return "PROTEGIDO";
            case "analyzed":
                return String.valueOf(plugin.getAnalyzedCount());
            case "blocked":
                return String.valueOf(plugin.getBlockedCount());
            case "block_rate":
                long analyzed = plugin.getAnalyzedCount();
                long blocked = plugin.getBlockedCount();
                // Guards the division, so a server with no analyzed connections shows 0.0% instead
                // of NaN.
                if (analyzed == 0) return "0.0%";
                // With 7 blocked of 200 analyzed this gives 3.5, shown as "3.5%"; blocked also
                // counts rate-limit kicks from LoginListener, which are never counted as analyzed.
                double rate = blocked * 100.0 / analyzed;
                return String.format("%.1f%%", rate);
            case "panic":
                return "DESACTIVADO";
            case "tps":
                try {
                    double[] tps = Bukkit.getTPS();
                    // Index 0 is the one-minute average, capped at 20.0; if the call fails, the
                    // catch reports "20.0".
                    return String.format("%.2f", Math.min(20.0, tps[0]));
                } catch (Throwable ignored) {
                    return "20.0";
                }
            case "whitelist_count":
                return String.valueOf(plugin.getWhitelistStore().size());
            default:
                // Null tells PlaceholderAPI the placeholder is unknown.
                return null;
        }
    }

}
