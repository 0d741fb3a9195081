/*
 * Screens each asynchronous pre-login in stages: a per-address burst limiter, the whitelist and
 * local-address exemptions, a detector lookup bounded by a timeout, a carrier policy built on the
 * ISP name the providers report, and finally a threat action chosen from the result type and
 * score. A stage that kicks disallows the event, bumps the plugin's blocked counter, renders a
 * message through the message service when one exists (otherwise a fixed text), broadcasts a staff
 * alert and may post a webhook alert, then returns so later stages do not run. The two concurrent
 * maps hold limiter state shared by all login threads.
 */
package com.dalretix.zguard.protection;

import com.dalretix.zguard.ZGuard;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import app.guard.Action;
import app.guard.ActionConfig;
import app.guard.CarrierPolicy;
import app.guard.DetectorConfig;
import app.guard.IpAddresses;
import app.guard.MessageService;
import app.guard.ProviderResult;
import app.guard.ScanResult;
import app.guard.Scheduler;
import app.guard.ThreatType;
import app.guard.ThresholdLevel;

/**
 * Checks each pre-login connection against the rate limiter, the carrier policy
 * and the detector, and applies the configured {@link Action}.
 */
public final class LoginListener implements Listener {
    private final ZGuard plugin;
    /**
     * Start time of the current four-second window, keyed by normalized IP; it is rewritten only
     * when a new window starts, so rapid retries never extend the window.
     */
    private final java.util.Map<String, Long> lastAttemptTimes = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Attempts seen in the current window per IP, reset to 1 whenever a new window starts.
     */
    private final java.util.Map<String, Integer> attemptCounts = new java.util.concurrent.ConcurrentHashMap<>();

    public LoginListener(ZGuard plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        DetectorConfig config = plugin.engine();
        // A null or disabled engine config lets every login through unchecked.
        if (config == null || !config.enabled()) return;

        InetAddress inetAddress = event.getAddress();
        if (inetAddress == null) return;

        // Normalizing first keys the limiter, whitelist and detector on the same string form; an
        // address that fails to normalize is let through.
        Optional<String> maybeIp = IpAddresses.normalize(inetAddress.getHostAddress());
        if (maybeIp.isEmpty()) return;
        String ip = maybeIp.get();
        String playerName = event.getName() != null ? event.getName() : "Desconocido";

        // Lightweight Rate Limiter: Check if this IP attempted to connect < 4 seconds ago
        long now = System.currentTimeMillis();

        // Memory safeguard: prune old entries once the map grows too large
        if (lastAttemptTimes.size() > 20000) {
            // Keeps only entries from the last ten seconds, while the counts map is emptied
            // wholesale, so an IP still inside its window restarts at count 1 on its next attempt
            // through merge.
            lastAttemptTimes.entrySet().removeIf(entry -> (now - entry.getValue()) > 10_000L);
            attemptCounts.clear();
        }

        long lastTime = lastAttemptTimes.getOrDefault(ip, 0L);
        // Example: the first attempt at t=0 stores time 0 and count 1; attempts at 1s, 2s, 3s,
        // 3.5s and 3.9s merge to counts 2 through 6, and the one reaching 6 is kicked; the first
        // attempt at or after 4s opens a new window. The limiter runs before the whitelist check,
        // so whitelisted addresses are counted too.
        if (now - lastTime < 4_000L) {
            int count = attemptCounts.merge(ip, 1, Integer::sum);

            if (count > 5) {
                plugin.incrementBlocked(); // Track as a blocked threat
                MessageService messages = plugin.getMessageService();
                Component kickMessage = messages != null
                        ? messages.render(null, "kick.rate-limit", Collections.emptyMap())
                        : Component.text(
                                "§c[ZGuard] Demasiadas conexiones seguidas.\n§7Protegido por exampledev.example");
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);
                
                // Notify Admins
                if (messages != null) {
                    Component alert = messages.render(null, "alerts.rate-limit", java.util.Map.of(
                            "ip", IpAddresses.maskIp(ip)));
                    // The broadcast reaches holders of the zguard.alerts permission and is
                    // scheduled off the login thread.
                    Scheduler.runAsync(plugin, () -> plugin.getServer().broadcast(alert, "zguard.alerts"));
                }

                // Discord Alert
                if (plugin.getDiscordWebhook() != null && plugin.getDiscordWebhook().enabled && plugin.getDiscordWebhook().onFloodAttack) {
                    plugin.getDiscordWebhook().sendAlert(
                            "Ataque Flood Mitigado",
                            "Múltiples intentos de conexión consecutivos detectados desde la misma IP o subred.",
                            0x9B59B6,
                            playerName,
                            IpAddresses.maskIp(ip),
                            "N/A",
                            "N/A",
                            100,
                            "Expulsado (Anti-Flood Rate Limit)"
                    );
                }
                // Returning here skips the detector, so a flood is kicked without spending a
                // lookup or counting as analyzed.
                return;
            }
        } else {
            lastAttemptTimes.put(ip, now);
            attemptCounts.put(ip, 1);
        }

        // Skip exempted addresses.
        if (plugin.whitelist().contains(ip)) return;

        // Skip local, private and multicast addresses when configured.
        if (config.skipLocalAddresses()) {
            // Treats wildcard, loopback, link-local, site-local and multicast addresses as
            // internal; the IPv6 test masks the first byte to catch the fc00::/7 unique-local
            // range, which isSiteLocalAddress does not cover.
            boolean internal = inetAddress.isAnyLocalAddress()
                    || inetAddress.isLoopbackAddress()
                    || inetAddress.isLinkLocalAddress()
                    || inetAddress.isSiteLocalAddress()
                    || inetAddress.isMulticastAddress()
                    || (inetAddress instanceof Inet6Address
                            && (inetAddress.getAddress()[0] & 0xFE) == 0xFC);
            if (internal) return;
        }

        // Counted before the lookup, so timed-out or failed lookups still count as analyzed.
        plugin.incrementAnalyzed();
        // Blocks this async login thread until the detector answers or the configured timeout
        // passes.
        ScanResult result = fetchAnalysis(config, ip);
        
        String isp = null;
        // The first provider with a non-blank ISP wins, so provider order decides which name is
        // used.
        for (ProviderResult pr : result.providers()) {
            if (pr.isp() != null && !pr.isp().isBlank()) {
                isp = pr.isp();
                break;
            }
        }

        // Location falls back to the first provider country code and then to a fixed label; it
        // only feeds the webhook alerts.
        String locationDetail = result.primaryCountry();
        if (locationDetail == null) {
            for (ProviderResult pr : result.providers()) {
                if (pr.countryCode() != null && !pr.countryCode().isBlank()) {
                    locationDetail = pr.countryCode();
                    break;
                }
            }
        }
        if (locationDetail == null) locationDetail = "Desconocido";

        // ispName is for display only; the matching below uses the raw isp, so an unknown ISP
        // matches no list.
        String ispName = isp != null && !isp.isBlank() ? isp : "Desconocida";

        String maskedIp = IpAddresses.maskIp(ip);
        boolean shouldBlockCellular = false;
        String reasonCellular = null;
        CarrierPolicy cellularConfig = plugin.getCellularConfig();

        // 1) Check if the ISP matches a listed hosting provider (VPN/Datacenters)
        boolean isHostingProvider = false;
        // Matching is a case-insensitive substring test against the trimmed entry, so an entry
        // "host" matches any ISP name containing "host"; null and blank entries are skipped.
        if (isp != null && !isp.isBlank() && !cellularConfig.hostingProviders().isEmpty()) {
            String lowercaseIsp = isp.toLowerCase(Locale.ROOT);
            for (String hosting : cellularConfig.hostingProviders()) {
                if (hosting != null && !hosting.isBlank() && lowercaseIsp.contains(hosting.trim().toLowerCase(Locale.ROOT))) {
                    isHostingProvider = true;
                    break;
                }
            }
        }

        // 2) Check if the ISP is a known Mobile Carrier (Cellular/4G/5G)
        boolean isMobileCarrier = false;
        // Uses the same substring test on the carrier list; a match here both overrides a hosting
        // match and lets mobile connections through.
        if (isp != null && !isp.isBlank() && !cellularConfig.mobileCarriers().isEmpty()) {
            String lowercaseIsp = isp.toLowerCase(Locale.ROOT);
            for (String carrier : cellularConfig.mobileCarriers()) {
                if (carrier != null && !carrier.isBlank() && lowercaseIsp.contains(carrier.trim().toLowerCase(Locale.ROOT))) {
                    isMobileCarrier = true;
                    break;
                }
            }
        }

        // Apply policy hierarchy:
        if (isHostingProvider && !isMobileCarrier) {
            // Listed hosting network that is not also a mobile carrier -> Block
            shouldBlockCellular = true;
            reasonCellular = "Operadora Bloqueada (" + ispName + ")";
        } else if (cellularConfig.blockMobile() && result.mobile()) {
            // Names starting with a dot or asterisk are let through when configured.
            // Otherwise only known mobile carriers are allowed; anything else is blocked.
            boolean isBedrockPlayer = playerName.startsWith(".") || playerName.startsWith("*");
            if (isBedrockPlayer && cellularConfig.allowBedrock()) {
                shouldBlockCellular = false;
            } else if (isMobileCarrier) {
                // Known Mobile Carrier -> Allow
                shouldBlockCellular = false;
            } else {
                // Block anything that doesn't match our explicitly allowed mobile carriers
                shouldBlockCellular = true;
                // Example: with blockMobile on, a result flagged mobile whose ISP matches no
                // carrier entry, from a name without a dot or asterisk prefix, lands here and is
                // kicked.
                reasonCellular = "Datos Móviles / Hotspot (" + ispName + ")";
            }
        }

        // This check runs before the threat-action logic, so a carrier kick is never recorded to
        // the database and uses the kick.cellular message.
        if (shouldBlockCellular) {
            plugin.incrementBlocked();
            
            MessageService messages = plugin.getMessageService();
            // Map.of rejects null values; reasonCellular is set on both paths that set
            // shouldBlockCellular to true.
            java.util.Map<String, String> placeholders = java.util.Map.of(
                    "player", playerName,
                    "ip", maskedIp,
                    "reason", reasonCellular,
                    "score", String.valueOf(result.score())
            );

            Component kickMessage = messages != null 
                    ? messages.render(null, "kick.cellular", placeholders)
                    : Component.text("§c[ZGuard] Las conexiones por datos móviles u operadoras bloqueadas no están permitidas.\n§7Protegido por exampledev.example");

            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);

            if (messages != null) {
                Component alert = messages.render(null, "alerts.staff", placeholders);
                Scheduler.runAsync(plugin, () -> plugin.getServer().broadcast(alert, "zguard.alerts"));
            }

            // Discord Alert
            if (plugin.getDiscordWebhook() != null && plugin.getDiscordWebhook().enabled && plugin.getDiscordWebhook().onCellularBlocked) {
                plugin.getDiscordWebhook().sendAlert(
                        "Conexión Móvil Bloqueada",
                        "Acceso restringido por política de operadoras móviles o detección de hotspot.",
                        0xE67E22,
                        playerName,
                        maskedIp,
                        locationDetail,
                        ispName,
                        result.score(),
                        "Expulsado (" + reasonCellular + ")"
                );
            }
            return;
        }
        
        ThresholdLevel level = config.sensitivity();
        ActionConfig.ActionSet actions = config.actions();
        // UNKNOWN, including the fallback from a failed lookup, takes the configured unknown
        // action whatever the score; NORMAL always passes; other types act only at or above the
        // sensitivity threshold, so with a threshold of 70 a VPN scored 65 is allowed while one
        // scored 70 gets vpnAction.
        Action action = switch (result.type()) {
            case UNKNOWN -> actions.unknownAction();
            case NORMAL -> Action.ALLOW;
            default -> result.score() >= level.threshold
                    ? switch (result.type()) {
                        case VPN -> actions.vpnAction();
                        case PROXY -> actions.proxyAction();
                        case TOR -> actions.torAction();
                        case SUSPICIOUS -> actions.suspiciousAction();
                        default -> Action.ALLOW;
                    }
                    : Action.ALLOW;
        };

        // Every non-allow outcome is stored, alert-only ones as well as kicks.
        if (plugin.getDatabaseStorage() != null && action != Action.ALLOW) {
            plugin.getDatabaseStorage().record(playerName, maskedIp, result.primaryCountry(), ispName, result.type().name(), result.score(), action.name());
        }

        if (action == Action.ALLOW) return;

        // Any action other than ALLOW and KICK is handled below as alert-only: the player joins
        // while console, staff and webhook are told.
        boolean isKick = action == Action.KICK;
        ThreatType type = result.type();
        // Kicks get a red [BLOCK]; alert-only VPNs a red [ALERT]; other alert-only types a yellow
        // [WARN].
        String prefix = isKick ? "[BLOCK]" : (type == ThreatType.VPN ? "[ALERT]" : "[WARN]");
        net.kyori.adventure.text.format.TextColor color = isKick ? NamedTextColor.RED
                : (type == ThreatType.VPN ? NamedTextColor.RED : NamedTextColor.YELLOW);
        
        String typeStr = switch (type) {
            case VPN -> "VPN Detected";
            case PROXY -> "Public Proxy";
            case TOR -> "Tor Exit Node";
            case SUSPICIOUS -> "Suspicious IP";
            default -> DetectorConfig.describe(type);
        };

        Component msg = Component.text(prefix + " ", color)
                .append(Component.text(typeStr + " ", NamedTextColor.GRAY))
                .append(Component.text(maskedIp, NamedTextColor.DARK_GRAY))
                .append(Component.text(" (" + playerName + ")", NamedTextColor.DARK_GRAY));

        Bukkit.getConsoleSender().sendMessage(msg);

        if (isKick) {
            // Only kicks raise the blocked counter; alert-only outcomes leave it unchanged.
            plugin.incrementBlocked();
            MessageService messages = plugin.getMessageService();
            java.util.Map<String, String> placeholders = java.util.Map.of(
                    "player", playerName,
                    "ip", maskedIp,
                    "reason", DetectorConfig.describe(result.type()),
                    "score", String.valueOf(result.score())
            );

            Component kickMessage = messages != null 
                    ? messages.render(null, "kick.vpn", placeholders)
                    : Component.text("\u00A7c[ZGuard] Se ha detectado una VPN o Proxy.\n\u00A77Protegido por exampledev.example");

            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);

            if (messages != null) {
                Component alert = messages.render(null, "alerts.staff", placeholders);
                Scheduler.runAsync(plugin, () -> plugin.getServer().broadcast(alert, "zguard.alerts"));
            }

            // Discord Alert
            if (plugin.getDiscordWebhook() != null && plugin.getDiscordWebhook().isThreatAlertEnabled()) {
                plugin.getDiscordWebhook().sendAlert(
                        "Amenaza Bloqueada",
                        "Se ha bloqueado una conexión no autorizada identificada como VPN, Proxy o nodo Tor.",
                        0xE74C3C,
                        playerName,
                        maskedIp,
                        locationDetail,
                        ispName,
                        result.score(),
                        "Expulsado (" + DetectorConfig.describe(result.type()) + ")"
                );
            }
        } else {
            MessageService messages = plugin.getMessageService();
            if (messages != null) {
                Component alert = messages.render(null, "alerts.staff", java.util.Map.of(
                        "player", playerName,
                        "ip", maskedIp,
                        "reason", DetectorConfig.describe(result.type()),
                        "score", String.valueOf(result.score())));
                Scheduler.runAsync(plugin, () -> plugin.getServer().broadcast(alert, "zguard.alerts"));
            }

            // Discord Alert
            if (plugin.getDiscordWebhook() != null && plugin.getDiscordWebhook().isThreatAlertEnabled()) {
                plugin.getDiscordWebhook().sendAlert(
                        "Alerta de Seguridad",
                        "Se ha detectado una conexión sospechosa que requiere supervisión del equipo de administración.",
                        0xF1C40F,
                        playerName,
                        maskedIp,
                        locationDetail,
                        ispName,
                        result.score(),
                        "Permitido (Solo Alerta)"
                );
            }
        }
    }

    /** Detector errors degrade to UNKNOWN, never crash the pre-login flow. */
    private ScanResult fetchAnalysis(DetectorConfig config, String ip) {
        try {
            return config.detector().lookup(ip).get(config.lookupTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so code further up this thread can still see it, then
            // falls through to the UNKNOWN result.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException exception) {
            plugin.getLogger().warning("No se pudo analizar una conexión: " + exception.getMessage());
        }

        // The fallback has no providers and type UNKNOWN, so no ISP is found, no carrier list
        // matches and the unknown action decides the outcome.
        return new ScanResult(ip, ThreatType.UNKNOWN, List.of(), System.currentTimeMillis());
    }
}
