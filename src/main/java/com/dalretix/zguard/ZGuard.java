package com.dalretix.zguard;

import com.dalretix.zguard.papi.ZGuardPlaceholderExpansion;
import com.dalretix.zguard.protection.LoginListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import app.guard.Action;
import app.guard.ActionConfig;
import app.guard.CarrierPolicy;
import app.guard.DetectionStorage;
import app.guard.DetectorConfig;
import app.guard.DiscordNotifier;
import app.guard.GuardConfig;
import app.guard.HttpFetcher;
import app.guard.IpApiProvider;
import app.guard.IpDetector;
import app.guard.MessageService;
import app.guard.Provider;
import app.guard.ProxyCheckProvider;
import app.guard.RateLimitedProvider;
import app.guard.RecentIpCache;
import app.guard.RequestRateLimiter;
import app.guard.Scheduler;
import app.guard.ThresholdLevel;
import app.guard.TorExitListProvider;
import app.guard.ZGuardCommand;

/** Bootstrap del plugin. */
public final class ZGuard extends JavaPlugin {
  /**
   * Volatile so that an engine published by reload() on one thread is seen by other threads
   * reading engine() without locking.
   */
  private volatile DetectorConfig config;
  private RecentIpCache whitelist;
  /**
   * Owned by this class: created in onEnable and drained and shut down in onDisable.
   */
  private ExecutorService whitelistExecutor;
  /**
   * Built once in onEnable and reused by every rebuilt engine, so refreshed exit nodes survive a
   * reload.
   */
  private TorExitListProvider torExitList;

  private MessageService messages;
  private Scheduler.CancelHandle refreshTask;

  private DiscordNotifier discord;
  private DetectionStorage storage;
  private GuardConfig punishments;
  /**
   * Starts from defaults so getCellularConfig() never returns null before loadCellularConfig()
   * runs. It is replaced as a whole object on each load.
   */
  private volatile CarrierPolicy cellularConfig = CarrierPolicy.defaults();

  /**
   * The counters are not reset by reload(), so they count from enable until disable.
   */
  private final AtomicLong analyzed = new AtomicLong();
  private final AtomicLong blocked = new AtomicLong();

  @Override
  public final void onEnable() {

    // config.yml a disco (estructura y comentarios del YAML embebido solamente en el primer arranque)
    saveDefaultConfig();
    // messages.yml is copied only when absent, so a server owner's edits are never overwritten.
    saveMessagesDefaultsIfMissing();

    // ── Modulos opcionales (modules/) ───────────────────────────
    if (!new File(getDataFolder(), "modules").exists()) {
      new File(getDataFolder(), "modules").mkdirs();
    }
    // Each missing module is copied from the jar with replace set to false, so existing files are
    // kept. Any Throwable is swallowed, so a resource the jar lacks cannot abort enabling.
    for (String module : new String[] {
        "modules/anti-flood.yml",
        "modules/bedrock.yml",
        "modules/ip-api.yml",
        "modules/tor-exits.yml",
        "modules/discord.yml",
        "modules/cellular.yml",
        "modules/punishments.yml"
    }) {
      if (!new File(getDataFolder(), module).exists()) {
        try {
          saveResource(module, false);
        } catch (Throwable ignored) {
          // los modulos opcionales no deben impedir el arranque del core
        }
      }
    }

    loadCellularConfig();
    punishments = new GuardConfig(this);
    // The path is resolved through the plugin reference that GuardConfig holds, which is this
    // plugin, so it matches the modules folder created above.
    File punishmentsFile = new File(punishments.plugin.getDataFolder(), "modules/punishments.yml");
    if (!punishmentsFile.exists()) {
      // Without the file only the provider is set to NONE, and every command field keeps its
      // GuardConfig default.
      punishments.provider = GuardConfig.Provider.NONE;
    } else {
      FileConfiguration punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);
      // Each getString falls back to the field's current value, so an absent key keeps
      // GuardConfig's default command.
      punishments.provider = GuardConfig.Provider.parse(punishmentsConfig.getString("provider", "NONE"));
      punishments.executeOnBlock = punishmentsConfig.getBoolean("execute-on-block", false);
      punishments.liteBansBanCommand = punishmentsConfig.getString("litebans.ban-command", punishments.liteBansBanCommand);
      punishments.liteBansUnbanCommand = punishmentsConfig.getString("litebans.unban-command", punishments.liteBansUnbanCommand);
      punishments.liteBansKickCommand = punishmentsConfig.getString("litebans.kick-command", punishments.liteBansKickCommand);
      punishments.advancedBansBanCommand = punishmentsConfig.getString("advancedbans.ban-command", punishments.advancedBansBanCommand);
      punishments.advancedBansUnbanCommand = punishmentsConfig.getString("advancedbans.unban-command", punishments.advancedBansUnbanCommand);
      punishments.advancedBansKickCommand = punishmentsConfig.getString("advancedbans.kick-command", punishments.advancedBansKickCommand);
    }
    discord = new DiscordNotifier();
    loadDiscordConfig();
    messages = new MessageService(this);

    // Las escrituras de whitelist.yml se serializan en un unico hilo daemon.
    whitelistExecutor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "ZGuard-Storage");
      thread.setDaemon(true);
      return thread;
    });
    whitelist = new RecentIpCache(new File(getDataFolder(), "whitelist.yml"), whitelistExecutor);
    // Loaded before the listener is registered, so the first logins already see the saved entries.
    whitelist.load();
    storage = new DetectionStorage(this);
    storage.configure(getConfig());
    torExitList = new TorExitListProvider(new File(getDataFolder(), "data/tor-exits.txt").toPath(), System::currentTimeMillis);
    // Must follow torExitList's creation, because createDetectionEngine() adds that provider to
    // the list.
    config = createDetectionEngine();

    getServer().getPluginManager().registerEvents(new LoginListener(this), this);

    PluginCommand command = getCommand("zguard");
    // getCommand returns null when plugin.yml lacks the command. Disabling then runs onDisable,
    // whose null checks cope with the fields that are still unset, such as refreshTask.
    if (command == null) {
      getLogger().severe("El comando /zguard no está declarado en plugin.yml.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }

    ZGuardCommand zguardCommand = new ZGuardCommand(this);
    command.setExecutor(zguardCommand);
    command.setTabCompleter(zguardCommand);
    // The expansion is registered only if PlaceholderAPI is already enabled at this moment.
    if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
      new ZGuardPlaceholderExpansion(this).register();
      getLogger().info("Hook de PlaceholderAPI registrado con éxito para ZGuard Free (%zguard_...%).");
    }
    // The handle is kept so onDisable can cancel the repeating refresh.
    refreshTask = Scheduler.runRepeating(this, this::refreshTorExitList);
    getLogger().info("ZGuard Free v" + getDescription().getVersion() + " habilitado correctamente ("
        + (Scheduler.isFolia() ? "Folia" : "Paper/Purpur") + ").");
  }

  @Override
  public final void onDisable() {
    if (refreshTask != null) {
      refreshTask.cancel();
    }
    Scheduler.shutdown();
    if (discord != null) {
      discord.executor.shutdown();
    }

    // The volatile field is read once into a local, so the null check and the close act on the
    // same engine.
    DetectorConfig current = config;
    if (current != null) {
      current.detector().close();
    }

    if (whitelistExecutor != null) {
      // shutdown() lets queued whitelist writes finish. It waits at most 5 seconds, then only
      // warns. An interrupt restores the thread's flag instead of waiting further.
      whitelistExecutor.shutdown();
      try {
        if (!whitelistExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
          getLogger().warning("Algunas escrituras de whitelist.yml no terminaron a tiempo.");
        }
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }
    getLogger().info("ZGuard Free deshabilitado.");
  }

  /**
   * config.yml is reloaded first so the loaders below read fresh values. The new engine is
   * published before the old detector is closed, so engine() is never null during a reload.
   * Punishment settings, storage and the whitelist are not re-read here.
   */
  public final void reload() {
    reloadConfig();
    loadCellularConfig();
    loadDiscordConfig();
    if (messages != null) messages.reload();
    DetectorConfig previous = config;
    config = createDetectionEngine();
    if (previous != null) {
      previous.detector().close();
    }
  }

  /**
   * Reads each key from modules/discord.yml, else from the discord.* key in config.yml, else from
   * the literal default. When the module file is missing, the source is config.yml itself, so root
   * keys like "enabled" are tried first and then the discord.* keys.
   */
  private void loadDiscordConfig() {
    if (discord == null) {
      discord = new DiscordNotifier();
    }
    File moduleFile = new File(getDataFolder(), "modules/discord.yml");
    FileConfiguration source = moduleFile.exists() ? YamlConfiguration.loadConfiguration(moduleFile) : getConfig();

    boolean enabled = source.getBoolean("enabled", getConfig().getBoolean("discord.enabled", false));
    String webhookUrl = source.getString("webhook-url", getConfig().getString("discord.webhook-url", ""));
    String botUsername = source.getString("bot-username", getConfig().getString("discord.bot-username", "ZGuard Free Security"));
    String avatarUrl = source.getString("avatar-url", getConfig().getString("discord.avatar-url", "https://vendor.example/images/logo.png"));
    int embedColor = source.getInt("embed-color", getConfig().getInt("discord.embed-color", 0xF97016));
    boolean onThreatBlocked = source.getBoolean("events.threat-blocked", getConfig().getBoolean("discord.events.threat-blocked", true));
    boolean onCellularBlocked = source.getBoolean("events.cellular-blocked", getConfig().getBoolean("discord.events.cellular-blocked", true));
    boolean onFloodAttack = source.getBoolean("events.flood-attack", getConfig().getBoolean("discord.events.flood-attack", true));

    discord.configure(webhookUrl, enabled, botUsername, avatarUrl, embedColor, onThreatBlocked, onCellularBlocked, onFloodAttack);
    // configure() is always called. The log line appears only when Discord is enabled and the URL
    // is non-blank.
    if (enabled && webhookUrl != null && !webhookUrl.isBlank()) {
      getLogger().info("Módulo Discord Webhooks configurado y activo.");
    }
  }

  /**
   * Uses the same module-then-config.yml fallback as the Discord settings. For the carrier lists,
   * an empty list in the module counts as absent, and the cellular.* list from config.yml is used
   * instead.
   */
  private void loadCellularConfig() {
    File moduleFile = new File(getDataFolder(), "modules/cellular.yml");
    FileConfiguration source = moduleFile.exists() ? YamlConfiguration.loadConfiguration(moduleFile) : getConfig();

    boolean enabled = source.getBoolean("enabled", getConfig().getBoolean("cellular.enabled", false));
    boolean allowBedrock = source.getBoolean("allow-bedrock", getConfig().getBoolean("cellular.allow-bedrock", true));
    List<String> allowedCarriers = source.getStringList("allowed-carriers");
    if (allowedCarriers == null || allowedCarriers.isEmpty()) allowedCarriers = getConfig().getStringList("cellular.allowed-carriers");
    List<String> blockedCarriers = source.getStringList("blocked-carriers");
    if (blockedCarriers == null || blockedCarriers.isEmpty()) blockedCarriers = getConfig().getStringList("cellular.blocked-carriers");
    cellularConfig = new CarrierPolicy(enabled, allowBedrock, allowedCarriers, blockedCarriers);

    // The summary reports general blocking when enabled is true, otherwise per-carrier blocking,
    // plus both list sizes.
    getLogger().info("Módulo Redes Móviles configurado: "
            + (enabled ? "Bloqueo general activo" : "Bloqueo por operadoras")
            + " (" + (allowedCarriers == null ? 0 : allowedCarriers.size()) + " permitidas, "
            + (blockedCarriers == null ? 0 : blockedCarriers.size()) + " bloqueadas).");
  }

  public final CarrierPolicy getCellularConfig() {
    return cellularConfig;
  }

  public final DiscordNotifier getDiscordWebhook() {
    return discord;
  }

  public final DetectionStorage getDatabaseStorage() {
    return storage;
  }

  public final GuardConfig getPunishmentBridge() {
    return punishments;
  }

  public final DetectorConfig engine() {
    return config;
  }

  /**
   * Returns the same store as getWhitelistStore().
   */
  public final RecentIpCache whitelist() {
    return whitelist;
  }

  public final RecentIpCache getWhitelistStore() { return whitelist; }
  public final MessageService getMessageService() { return messages; }
  /**
   * Atomic increments, so concurrent callers do not lose counts.
   */
  public final void incrementAnalyzed() { analyzed.incrementAndGet(); }
  public final void incrementBlocked() { blocked.incrementAndGet(); }
  public final long getAnalyzedCount() { return analyzed.get(); }
  public final long getBlockedCount() { return blocked.get(); }

  /**
   * Builds a new engine from config.yml. Each number is clamped to a range, and minutes or seconds
   * are converted to milliseconds. Providers are added in a fixed order: ip-api, proxycheck, then
   * the Tor list. Each HTTP provider is wrapped in its own per-minute rate limiter. If all three
   * are disabled, the detector gets an empty list.
   */
  private DetectorConfig createDetectionEngine() {
    FileConfiguration source = getConfig();
    // For example, 200 becomes 500, 20000 becomes 10000, and a missing key gives 2500.
    int timeoutMilliseconds = (int) clamp(source.getLong("detection.timeout-ms", 2500L), 500L, 10000L);
    long cacheMinutes = clamp(source.getLong("detection.cache-minutes", 60L), 1L, 24 * 60L);
    long unknownRetrySeconds = clamp(source.getLong("detection.unknown-retry-seconds", 10L), 1L, 60 * 60L);
    long partialCacheMinutes = clamp(source.getLong("detection.partial-cache-minutes", 5L), 1L, 60L);
    int maxThreads = (int) clamp(source.getLong("detection.threads", 4L), 1L, 16L);
    boolean debug = source.getBoolean("detection.debug", false);

    List<Provider> providers = new ArrayList<>();

    if (source.getBoolean("providers.ip-api.enabled", true)) {
      String apiKey = source.getString("providers.ip-api.api-key", "");
      int requestsPerMinute = (int) clamp(source.getLong("providers.ip-api.max-per-minute", 40L), 1L, 1000L);
      providers.add(new RateLimitedProvider(
              new IpApiProvider(apiKey, timeoutMilliseconds),
              new RequestRateLimiter(requestsPerMinute, System::currentTimeMillis)));
    }

    if (source.getBoolean("providers.proxycheck.enabled", true)) {
      String apiKey = source.getString("providers.proxycheck.api-key", "");
      int requestsPerMinute = (int) clamp(source.getLong("providers.proxycheck.max-per-minute", 80L), 1L, 1000L);
      providers.add(new RateLimitedProvider(
              new ProxyCheckProvider(apiKey, timeoutMilliseconds),
              new RequestRateLimiter(requestsPerMinute, System::currentTimeMillis)));
    }

    if (source.getBoolean("providers.tor-exit-list.enabled", true)) {
      providers.add(torExitList);
    }

    // With the defaults, 60 cache minutes becomes 3600000 ms, 10 retry seconds becomes 10000 ms,
    // and 5 partial minutes becomes 300000 ms.
    IpDetector.DetectorSettings detectorSettings = new IpDetector.DetectorSettings(
            timeoutMilliseconds,
            cacheMinutes * 60_000L,
            unknownRetrySeconds * 1000L,
            partialCacheMinutes * 60_000L,
            maxThreads);
    // With debug off, the detector receives null instead of a logger.
    Consumer<String> logger = debug ? (message -> getLogger().info("[debug] " + message)) : null;
    IpDetector detector = new IpDetector(providers, detectorSettings, System::currentTimeMillis, logger);

    // The second argument is the default handed to Action.parse: KICK for vpn, proxy and tor,
    // ALERT for suspicious, ALLOW for unknown.
    ActionConfig.ActionSet actions = new ActionConfig.ActionSet(
            Action.parse(source.getString("actions.vpn"), Action.KICK),
            Action.parse(source.getString("actions.proxy"), Action.KICK),
            Action.parse(source.getString("actions.tor"), Action.KICK),
            Action.parse(source.getString("actions.suspicious"), Action.ALERT),
            Action.parse(source.getString("actions.unknown"), Action.ALLOW));

    // The sixth value is 1500 ms above the provider timeout, for example 4000 for the default
    // 2500.
    return new DetectorConfig(
            source.getBoolean("detection.enabled", true),
            detector,
            ThresholdLevel.parse(source.getString("detection.security-level"), ThresholdLevel.BALANCED),
            actions,
            source.getBoolean("whitelist.skip-local-addresses", true),
            timeoutMilliseconds + 1500L,
            Map.of());
  }

  /**
   * Skipped when the Tor list is disabled. If nothing has been loaded yet, it first seeds the list
   * from the disk copy. It then downloads the list with a 30 second timeout and a 2 MiB cap,
   * updates the list in memory and saves it to disk. On failure it logs a warning and keeps
   * whatever data was already there.
   */
  private void refreshTorExitList() {
    if (!getConfig().getBoolean("providers.tor-exit-list.enabled", true)) {
      return;
    }
    try {
      // Sin datos aun: se parte de la copia en disco antes de descargar
      if (torExitList.lastUpdated == 0L && torExitList.file != null && Files.isRegularFile(torExitList.file)) {
        Set<String> cachedNodes = TorExitListProvider.parseExitList(
                Files.readString(torExitList.file, StandardCharsets.UTF_8));
        // A disk copy with fewer than 10 nodes is ignored. Otherwise the file's modification time
        // becomes the data's timestamp.
        if (cachedNodes.size() >= 10) {
          torExitList.update(cachedNodes, Files.getLastModifiedTime(torExitList.file).toMillis());
        }
      }
      Set<String> exitNodes = TorExitListProvider.parseExitList(
              HttpFetcher.fetch(TorExitListProvider.TOR_LIST_URL, 30000, 2 * 1024 * 1024));
      // Throwing here skips both update and save, so a bad download never replaces the good list
      // in memory or on disk.
      if (exitNodes.size() < 10) {
        throw new IOException("la lista de Tor descargada no es válida");
      }
      torExitList.update(exitNodes, torExitList.clock.getAsLong());
      torExitList.save(exitNodes);
      getLogger().info("Lista de salidas Tor actualizada: " + torExitList.exitNodes.size() + " nodos.");
    } catch (IOException error) {
      getLogger().warning("No se pudo actualizar la lista de salidas Tor: " + error.getMessage());
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Bounds value to [minimum, maximum]: clamp(0, 1, 16) is 1, and clamp(40, 1, 1000) is 40.
   */
  private static long clamp(long value, long minimum, long maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private void saveMessagesDefaultsIfMissing() {
    if (!new File(getDataFolder(), "messages.yml").exists()) {
      saveResource("messages.yml", false);
    }
  }
}
