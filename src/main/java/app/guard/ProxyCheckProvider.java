/*
 * Checks one address against proxycheck.io. It builds a query URL asking for VPN, ASN and risk
 * data, fetches the body through HttpFetcher with the configured timeout and a size cap, and maps
 * the JSON into ProviderResult flags. A status other than ok or warning comes back as an error
 * result, while a reply lacking the address's own object throws IOException.
 */
package app.guard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ProxyCheckProvider implements Provider {

    private final String apiKey;
    private final int timeoutMs;

    public ProxyCheckProvider(String apiKey, int timeoutMs) {
        // A null key becomes empty, so lookup only needs isEmpty to decide whether to send a key.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final String name() {
        return "proxycheck";
    }

    @Override
    public final ProviderResult lookup(String ip) throws IOException, InterruptedException {
        // The key is URL-encoded and only sent when set.
        String url = "https://proxycheck.io/v2/" + ip + "?vpn=1&asn=1&risk=1"
                + (this.apiKey.isEmpty() ? "" : "&key=" + URLEncoder.encode(this.apiKey, StandardCharsets.UTF_8));
        // Replies over 16384 bytes fail, as for ip-api.
        String body = HttpFetcher.fetch(URI.create(url), this.timeoutMs, 16384);
        JsonObject json = JsonUtil.parseObject(body);
        String status = JsonUtil.getString(json, "status");
        // "warning" still carries an answer; any other status is an error result.
        if (!"ok".equals(status) && !"warning".equals(status)) {
            String message = JsonUtil.getString(json, "message");
            return ProviderResult.ofError(this.name(), "proxycheck respondi\u00f3 " + (status == null ? "sin estado" : status) + (message == null ? "" : ": " + JsonUtil.truncate(message)));
        }
        // The data is read under the same address text that was put into the URL.
        JsonElement element = json.get(ip);
        if (element == null || !element.isJsonObject()) {
            throw new IOException("respuesta incompleta");
        }
        JsonObject data = element.getAsJsonObject();
        // Any "yes" is a proxy unless its type says VPN or TOR.
        boolean listed = "yes".equalsIgnoreCase(JsonUtil.getString(data, "proxy"));
        String type = JsonUtil.getString(data, "type");
        // For example, proxy yes with type VPN sets only vpn, and proxy yes with a type that is
        // neither VPN nor TOR sets only the proxy flag below.
        boolean vpn = listed && "VPN".equalsIgnoreCase(type);
        boolean tor = listed && "TOR".equalsIgnoreCase(type);
        String risk = JsonUtil.getString(data, "risk");
        // A risk value that is not a number makes Integer.valueOf throw NumberFormatException out
        // of lookup.
        Integer score = risk == null ? null : Integer.valueOf(risk);
        // This provider always leaves hosting and the fifth flag false.
        return ProviderResult.ofFlags(this.name(), vpn, listed && !vpn && !tor, tor, false, false, score,
                JsonUtil.getString(data, "isocode"), JsonUtil.getString(data, "country"), JsonUtil.getString(data, "provider"));
    }
}
