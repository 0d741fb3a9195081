/*
 * Posts security alerts as embeds to a Discord webhook. configure accepts the URL only if it
 * starts with one of the listed webhook prefixes, and alerts are enabled only when such a URL is
 * set. sendAlert builds the JSON payload and posts it on a single background thread, so the caller
 * never waits on the network. Settings are volatile because configure may run on a different
 * thread from the one that reads them while sending, and any send failure is swallowed.
 */
package app.guard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DiscordNotifier {

    /**
     * Reused for every webhook post; its 5-second connect timeout is separate from the per-request
     * timeout set in sendAlert.
     */
    private final HttpClient http;
    public final ExecutorService executor;

    private volatile String webhookUrl;
    public volatile boolean enabled = false;
    private volatile String username = "ZGuard Free Security";
    private volatile String avatarUrl = "https://acme.example/images/zguard-logo.png";
    private volatile int embedColor = 0xF97016;
    private volatile boolean onThreatBlocked = true;
    public volatile boolean onCellularBlocked = true;
    public volatile boolean onFloodAttack = true;

    public DiscordNotifier() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        // One worker thread sends alerts one at a time in submission order; the daemon flag keeps
        // it from holding the JVM open at shutdown.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ZGuardFree-DiscordWebhook");
            thread.setDaemon(true);
            return thread;
        });
    }

    public final void configure(String url, boolean enabled, String username, String avatarUrl, int embedColor, boolean onThreatBlocked, boolean onCellularBlocked, boolean onFloodAttack) {
        // A null URL becomes empty, which matches no prefix and so leaves webhookUrl null and
        // alerts disabled.
        String raw = url != null ? url.trim() : "";
        // Plain startsWith checks: the https scheme and one of four webhook hosts with the
        // webhooks path must lead the string.
        boolean discordHost = raw.startsWith("https://discord.com/api/webhooks")
                || raw.startsWith("https://discordapp.com/api/webhooks")
                || raw.startsWith("https://ptb.discord.com/api/webhooks")
                || raw.startsWith("https://canary.discord.com/api/webhooks");
        this.webhookUrl = discordHost ? raw : null;
        this.enabled = enabled && this.webhookUrl != null;
        // Blank or null username and avatar keep the previous values, so an empty config entry
        // does not wipe the defaults.
        if (username != null && !username.isBlank()) {
            this.username = username;
        }
        if (avatarUrl != null && !avatarUrl.isBlank()) {
            this.avatarUrl = avatarUrl;
        }
        // Zero or a negative color keeps the current embed color; for example 0 leaves 0xF97016 in
        // place.
        if (embedColor > 0) {
            this.embedColor = embedColor;
        }
        this.onThreatBlocked = onThreatBlocked;
        this.onCellularBlocked = onCellularBlocked;
        this.onFloodAttack = onFloodAttack;
    }

    /**
     * True only when a webhook is configured and threat alerts are switched on.
     */
    public final boolean isThreatAlertEnabled() {
        return this.enabled && this.onThreatBlocked;
    }

    /**
     * Returns at once when disabled; otherwise only queues the work, so the caller gets no result
     * or error from the actual post.
     */
    public final void sendAlert(String title, String description, int color, String playerName, String ip, String country, String isp, int riskScore, String actionTaken) {
        if (!this.enabled || this.webhookUrl == null) {
            return;
        }
        // username, avatarUrl and webhookUrl are read when the task runs, not when it is queued,
        // so a configure in between changes what this alert uses.
        this.executor.execute(() -> {
            try {
                JsonObject embed = new JsonObject();
                embed.addProperty("title", title);
                embed.addProperty("url", "https://acme.example/plugins/zguard");
                embed.addProperty("description", "> " + description);
                // A non-positive color falls back to the configured embed color, so callers can
                // pass 0 for the default.
                embed.addProperty("color", color > 0 ? color : this.embedColor);
                JsonObject author = new JsonObject();
                author.addProperty("name", "Acme \u00b7 ZGuard Free");
                author.addProperty("url", "https://acme.example/plugins/zguard");
                author.addProperty("icon_url", "https://acme.example/brand/acme-logo-z-v3.png");
                embed.add("author", author);
                JsonArray fields = new JsonArray();
                // Null player, IP and country are replaced with placeholder text, so each of these
                // fields is always present.
                DiscordNotifier.addField(fields, "\ud83d\udc64 Jugador", "`" + (playerName != null ? playerName : "Desconocido") + "`");
                DiscordNotifier.addField(fields, "\ud83c\udf10 IP", "`" + (ip != null ? ip : "Oculta") + "`");
                DiscordNotifier.addField(fields, "\ud83d\udccd Pa\u00eds", "`" + (country != null ? country : "Desconocido") + "`");
                // The ISP field is added only when non-blank, so the embed has five or six fields.
                if (isp != null && !isp.isBlank()) {
                    DiscordNotifier.addField(fields, "\ud83c\udfe2 Operadora / ISP", "`" + isp + "`");
                }
                // Shown as a fraction of 100, for example 72 becomes 72/100.
                DiscordNotifier.addField(fields, "\ud83d\udcca Riesgo", "`" + riskScore + "/100`");
                DiscordNotifier.addField(fields, "\u26a1 Acci\u00f3n", "`" + actionTaken + "`");
                embed.add("fields", fields);
                JsonObject footer = new JsonObject();
                footer.addProperty("text", "Acme \u00b7 ZGuard FREE");
                footer.addProperty("icon_url", "https://acme.example/brand/acme-logo-z-v3.png");
                embed.add("footer", footer);
                // Instant.toString gives an ISO-8601 UTC time, the format the embed timestamp
                // field takes.
                embed.addProperty("timestamp", Instant.now().toString());
                JsonObject payload = new JsonObject();
                payload.addProperty("username", this.username);
                payload.addProperty("avatar_url", this.avatarUrl);
                JsonArray embeds = new JsonArray();
                embeds.add(embed);
                payload.add("embeds", embeds);
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(this.webhookUrl))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                        .build();
                // The response body is discarded and the status is not checked, so a rejected post
                // looks the same as a delivered one.
                this.http.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Every field is marked inline so the embed lays fields out side by side.
     */
    private static void addField(JsonArray array, String name, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", true);
        array.add(field);
    }
}
