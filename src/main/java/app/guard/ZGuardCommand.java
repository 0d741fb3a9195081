/*
 * Handles the /zguard command and its tab completion. onCommand lowercases the first argument and
 * routes it to reload, check, stats, info or whitelist, and each of these is gated by a zguard.*
 * permission through checkPermission, which also sends the refusal. Most replies go through send:
 * with a message service the key and parameters decide the text, otherwise a hard-coded fallback
 * is printed. The check and whitelist add/remove paths finish later, when a future from the lookup
 * or the save completes and its handler is handed to Scheduler.runAsync. onTabComplete builds its
 * suggestions with filterByPrefix.
 */
package app.guard;

import com.dalretix.zguard.ZGuard;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ZGuardCommand
implements CommandExecutor,
TabCompleter {
    /**
     * Offered as tab completions for the first argument; the dispatch in onCommand matches its own
     * literals and does not read this list.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "check", "stats", "info", "whitelist");
    private static final List<String> WHITELIST_ACTIONS = List.of("add", "remove", "list");
    private final ZGuard plugin;

    public ZGuardCommand(ZGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so Bukkit never prints the plugin.yml usage; usage errors are
     * sent as messages instead. No arguments shows the same output as the info subcommand.
     */
    public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            this.sendInfo(sender);
            return true;
        }
        // The label lets the nested whitelist switch leave this whole switch; a plain break there
        // would only exit the inner switch and fall through to the usage line after it.
        dispatch: switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload": {
                if (!this.checkPermission(sender, "zguard.reload")) break;
                // Wall-clock time around plugin.reload(), reported in milliseconds as the ms
                // parameter.
                long startedAt = System.currentTimeMillis();
                this.plugin.reload();
                long elapsed = System.currentTimeMillis() - startedAt;
                this.send(sender, "commands.reload.success", "\u00a7aConfiguraci\u00f3n de ZGuard Free recargada en " + elapsed + "ms.", Map.of("ms", String.valueOf(elapsed)));
                break;
            }
            case "check": {
                if (!this.checkPermission(sender, "zguard.check")) break;
                if (args.length < 2) {
                    this.reply(sender, "commands.player-only", "\u00a7cUso: /zguard check <jugador>");
                    break;
                }
                // getPlayerExact matches a full name only, so a partial name ends in the
                // not-connected reply.
                Player target = Bukkit.getPlayerExact(args[1]);
                InetSocketAddress address = target == null ? null : target.getAddress();
                // An offline player and one without a resolved socket address both end here.
                if (address == null || address.getAddress() == null) {
                    this.reply(sender, "commands.player-not-found", "\u00a7cEse jugador no est\u00e1 conectado.");
                    break;
                }
                Optional<String> normalized = IpAddresses.normalize(address.getAddress().getHostAddress());
                DetectorConfig engine = this.plugin.engine();
                // A null engine gets the same invalid-IP reply as an address that normalize
                // rejects.
                if (normalized.isEmpty() || engine == null) {
                    this.reply(sender, "commands.whitelist.invalid-ip", "\u00a7cLa IP introducida no es v\u00e1lida.");
                    break;
                }
                // Name and normalized IP are read now, before the lookup, so the callback uses
                // these values rather than the Player object.
                String playerName = target.getName();
                String ip = normalized.get();
                // The lookup result arrives on a future; its completion, whether success or
                // failure, is passed to Scheduler.runAsync before anything is sent to the sender.
                engine.detector().lookup(ip).whenComplete((result, error) -> Scheduler.runAsync(this.plugin, () -> {
                    // Failure and a null result share one plain message, sent without the message
                    // service.
                    if (error != null || result == null) {
                        sender.sendMessage("\u00a7cNo se pudo analizar la IP del jugador.");
                        return;
                    }
                    MessageService messages = this.plugin.getMessageService();
                    // The IP is masked before display. The verdict is RIESGO ALTO only above 50:
                    // score 50 shows LIMPIO, 51 shows RIESGO ALTO.
                    Map<String, String> params = Map.of("player", playerName, "ip", IpAddresses.maskIp(ip), "type", DetectorConfig.describe(result.type()), "score", String.valueOf(result.score()), "verdict", result.score() > 50 ? "RIESGO ALTO" : "LIMPIO");
                    if (messages != null) {
                        messages.sendKey(sender, "commands.check.header", params);
                        messages.sendKey(sender, "commands.check.result", params);
                    } else {
                        sender.sendMessage("\u00a76\u00a7lResultado para " + playerName + ": \u00a77" + DetectorConfig.describe(result.type()) + " (Riesgo: " + result.score() + "/100)");
                    }
                }));
                break;
            }
            case "stats": {
                if (!this.checkPermission(sender, "zguard.stats")) break;
                long analyzed = this.plugin.getAnalyzedCount();
                long blocked = this.plugin.getBlockedCount();
                // Percentage of analyzed connections that were blocked: 5 of 200 gives 2.5; zero
                // analyzed gives 0.0 instead of dividing by zero.
                double blockRate = analyzed > 0L ? blocked * 100.0 / analyzed : 0.0;
                double tps = 20.0;
                try {
                    // Uses the first element of getTPS, capped at 20 so a reading such as 20.04
                    // shows as 20.00; any Throwable from the call keeps the default 20.
                    tps = Math.min(20.0, Bukkit.getTPS()[0]);
                }
                catch (Throwable throwable) {
                    // TPS not available: keep the default of 20
                }
                // String.format uses the JVM default locale, so the decimal separator may be a
                // comma.
                Map<String, String> params = Map.of("analyzed", String.valueOf(analyzed), "blocked", String.valueOf(blocked), "rate", String.format("%.1f", blockRate), "tps", String.format("%.2f", tps));
                // Only players get the boss bar, and only with a message service; it is shown at
                // full progress and hidden by the task given to Scheduler.runLater if the player
                // is still online.
                if (sender instanceof Player player && this.plugin.getMessageService() != null) {
                    BossBar bar = BossBar.bossBar(this.plugin.getMessageService().render(player, "bossbar.stats.title", params), 1.0f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
                    player.showBossBar(bar);
                    Scheduler.runLater(this.plugin, () -> {
                        if (player.isOnline()) {
                            player.hideBossBar(bar);
                        }
                    });
                }
                // With a message service the three styled lines are sent and this break skips the
                // plain-text fallback below.
                if (this.plugin.getMessageService() != null) {
                    this.plugin.getMessageService().sendRaw(sender, "<gradient:#F97316:#FBBF24><bold>\u2550\u2550\u2550 ZGUARD FREE ESTAD\u00cdSTICAS \u2550\u2550\u2550</bold></gradient>", params);
                    this.plugin.getMessageService().sendRaw(sender, "<gray>Conexiones analizadas: <gold>{analyzed}</gold> | Bloqueadas: <red>{blocked}</red> (<yellow>{rate}%</yellow>)</gray>", params);
                    // The whitelist count is appended directly, not through params, against a
                    // fixed /5 label.
                    this.plugin.getMessageService().sendRaw(sender, "<gray>Rendimiento TPS: <green>{tps}</green> | Whitelist local: <aqua>" + this.plugin.whitelist().size() + "/5</aqua></gray>", params);
                    break;
                }
                // Plain fallback: it omits the block rate and the whitelist count.
                sender.sendMessage("\u00a76\u00a7l=== ZGuard Free Estad\u00edsticas ===");
                sender.sendMessage("\u00a77Conexiones analizadas: \u00a7e" + analyzed + " \u00a77| Bloqueadas: \u00a7c" + blocked);
                sender.sendMessage("\u00a77Rendimiento TPS: \u00a7a" + String.format("%.2f", tps));
                break;
            }
            case "whitelist": {
                if (!this.checkPermission(sender, "zguard.whitelist")) break;
                // A missing or unknown action falls out of the inner switch to the usage line
                // below.
                if (args.length >= 2) {
                    switch (args[1].toLowerCase(Locale.ROOT)) {
                        case "add": {
                            if (args.length < 3) {
                                sender.sendMessage("\u00a7cUso: /zguard whitelist add <ip>");
                                break dispatch;
                            }
                            // Only the normalized form is added, compared and echoed back; an
                            // empty Optional means the input was rejected.
                            Optional<String> normalized = IpAddresses.normalize(args[2]);
                            if (normalized.isEmpty()) {
                                this.reply(sender, "commands.whitelist.invalid-ip", "\u00a7cLa IP no es v\u00e1lida.");
                                break dispatch;
                            }
                            // The full check comes before add, so when the list is full even an IP
                            // already present gets the limit message, not already-present.
                            if (this.plugin.whitelist().isFull()) {
                                this.reply(sender, "commands.whitelist.limit-reached", "\u00a7cL\u00edmite alcanzado: m\u00e1ximo 5 IPs en la versi\u00f3n Free. Pasa a Pro en store.example.");
                                break dispatch;
                            }
                            // add returning false is reported as already present.
                            if (!this.plugin.whitelist().add(normalized.get())) {
                                this.reply(sender, "commands.whitelist.already-present", "\u00a7cEsa IP ya est\u00e1 en la whitelist.");
                                break dispatch;
                            }
                            // The confirmation is sent only after the asynchronous save completes;
                            // see saveWhitelist.
                            this.saveWhitelist(sender, "commands.whitelist.added", normalized.get());
                            break dispatch;
                        }
                        case "remove": {
                            if (args.length < 3) {
                                sender.sendMessage("\u00a7cUso: /zguard whitelist remove <ip>");
                                break dispatch;
                            }
                            Optional<String> normalized = IpAddresses.normalize(args[2]);
                            if (normalized.isEmpty()) {
                                this.reply(sender, "commands.whitelist.invalid-ip", "\u00a7cLa IP no es v\u00e1lida.");
                                break dispatch;
                            }
                            // Nothing is saved when the IP was not present.
                            if (!this.plugin.whitelist().remove(normalized.get())) {
                                this.reply(sender, "commands.whitelist.not-present", "\u00a7cEsa IP no est\u00e1 en la whitelist.");
                                break dispatch;
                            }
                            this.saveWhitelist(sender, "commands.whitelist.removed", normalized.get());
                            break dispatch;
                        }
                        case "list": {
                            List<String> ips = this.plugin.whitelist().getIps();
                            if (ips.isEmpty()) {
                                this.reply(sender, "commands.whitelist.list-empty", "\u00a77La whitelist est\u00e1 vac\u00eda.");
                                break dispatch;
                            }
                            // The header fallback embeds the count; each item is then sent
                            // separately with its own ip parameter.
                            this.reply(sender, "commands.whitelist.list-header", "\u00a76\u00a7l=== Whitelist Local (" + ips.size() + "/5) ===");
                            for (String ip : ips) {
                                this.send(sender, "commands.whitelist.list-item", "  \u00a7a\u2022 \u00a7f" + ip, Map.of("ip", ip));
                            }
                            break dispatch;
                        }
                    }
                }
                // Reached with fewer than two arguments or an unrecognized action; every handled
                // action breaks to dispatch before this.
                sender.sendMessage("\u00a7cUso: /zguard whitelist <add|remove|list> [ip]");
                break;
            }
            case "info": {
                this.sendInfo(sender);
                break;
            }
            default: {
                this.reply(sender, "commands.unknown-subcommand", "\u00a7cUso: /zguard [reload|check|stats|info|whitelist]");
            }
        }
        return true;
    }

    /**
     * Permission zguard.info is checked here rather than in onCommand, covering both bare /zguard
     * and /zguard info.
     */
    private void sendInfo(CommandSender sender) {
        if (!this.checkPermission(sender, "zguard.info")) {
            return;
        }
        // engine() may be null; the styled lines then show DESACTIVADA, a dash or 0 instead of
        // reading it.
        DetectorConfig config = this.plugin.engine();
        RecentIpCache whitelist = this.plugin.whitelist();
        if (this.plugin.getMessageService() != null) {
            this.plugin.getMessageService().sendRaw(sender, "<gradient:#F97316:#FBBF24><bold>\u2550\u2550\u2550 ZGUARD FREE v" + this.plugin.getDescription().getVersion() + " \u2550\u2550\u2550</bold></gradient>", Collections.emptyMap());
            this.plugin.getMessageService().sendRaw(sender, "<gray>Estado de protecci\u00f3n: <white>" + (config != null && config.enabled() ? "<green>ACTIVA</green>" : "<red>DESACTIVADA</red>") + "</white></gray>", Collections.emptyMap());
            this.plugin.getMessageService().sendRaw(sender, "<gray>Nivel de seguridad: <white>" + (config == null ? "-" : config.sensitivity().name()) + "</white></gray>", Collections.emptyMap());
            // The cache count is the current size of the detector cache map, which can still
            // include expired entries that no get has removed yet.
            this.plugin.getMessageService().sendRaw(sender, "<gray>Proveedores activos: <white>" + (config == null ? "0" : config.detector().providerCount()) + "</white> | IPs en cach\u00e9: <aqua>" + (config == null ? "0" : config.detector().cache.entries.size()) + "</aqua></gray>", Collections.emptyMap());
            this.plugin.getMessageService().sendRaw(sender, "<gray>Whitelist local: <white>" + whitelist.size() + "/5 IPs</white> <dark_gray>(Ilimitado en <gold>ZGuard Pro</gold>)</dark_gray></gray>", Collections.emptyMap());
            this.plugin.getMessageService().sendRaw(sender, "<gray>Comandos: <yellow>/zguard stats</yellow>, <yellow>/zguard check <jugador></yellow>, <yellow>/zguard reload</yellow>, <yellow>/zguard whitelist</yellow></gray>", Collections.emptyMap());
        } else {
            sender.sendMessage("\u00a76\u00a7l=== ZGuard Free v" + this.plugin.getDescription().getVersion() + " ===");
            sender.sendMessage("\u00a77Usa /zguard stats o /zguard check <jugador>");
        }
    }

    /**
     * Saves the whitelist asynchronously, then confirms with the given message key and ip
     * parameter.
     */
    private void saveWhitelist(CommandSender sender, String key, String ip) {
        this.plugin.whitelist().saveAsync().whenComplete((unused, error) -> Scheduler.runAsync(this.plugin, () -> {
            // On a failed save only a warning is logged; the sender receives no reply.
            if (error != null) {
                this.plugin.getLogger().warning("No se pudo guardar whitelist.yml: " + error.getMessage());
                return;
            }
            // The fallback text is the same for add and remove; only the key differs.
            this.send(sender, key, "\u00a7aWhitelist actualizada con \u00e9xito.", Map.of("ip", ip));
        }));
    }

    /**
     * Suggestions depend on argument position: first the subcommand, then a player name for check,
     * a whitelist action, or a stored IP for whitelist remove.
     */
    public final List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return ZGuardCommand.filterByPrefix(SUBCOMMANDS, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Player names are suggested only to senders holding zguard.check.
        if (sub.equals("check") && args.length == 2 && sender.hasPermission("zguard.check")) {
            List<String> names = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            return ZGuardCommand.filterByPrefix(names, args[1]);
        }
        if (sub.equals("whitelist") && args.length == 2) {
            return ZGuardCommand.filterByPrefix(WHITELIST_ACTIONS, args[1]);
        }
        if (sub.equals("whitelist") && args.length == 3 && args[1].equalsIgnoreCase("remove")) {
            return ZGuardCommand.filterByPrefix(this.plugin.whitelist().getIps(), args[2]);
        }
        // Any other position or subcommand gets an empty, immutable list.
        return List.of();
    }

    /**
     * Case-insensitive prefix match: input WH returns whitelist; empty input returns all options
     * in their original order.
     */
    private static List<String> filterByPrefix(List<String> options, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    /**
     * Sends the no-permission reply itself, so callers only need to break out when false is
     * returned.
     */
    private boolean checkPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        this.reply(sender, "commands.no-permission", "\u00a7cNo tienes permiso para usar este comando.");
        return false;
    }

    private void reply(CommandSender sender, String key, String fallback) {
        this.send(sender, key, fallback, Collections.emptyMap());
    }

    /**
     * With a message service the key and params decide the text and the fallback is ignored;
     * otherwise each {name} in the fallback is replaced by its value.
     */
    private void send(CommandSender sender, String key, String fallback, Map<String, String> params) {
        if (this.plugin.getMessageService() != null) {
            this.plugin.getMessageService().sendKey(sender, key, params);
            return;
        }
        String message = fallback;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        sender.sendMessage(message);
    }
}
