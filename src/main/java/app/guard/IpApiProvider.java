/*
 * Looks an IP up on the ip-api service and turns the JSON answer into a ProviderResult. With no
 * key it calls the free plain-HTTP endpoint; with a key it calls the pro HTTPS endpoint and
 * appends the URL-encoded key. The reply is fetched through HttpFetcher with a 16384-byte cap, and
 * a non-success status yields an error result instead of an exception.
 */
package app.guard;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class IpApiProvider implements Provider {

    private final String apiKey;
    private final int timeoutMs;

    public IpApiProvider(String apiKey, int timeoutMs) {
        // A null key becomes empty, which selects the free endpoint in lookup.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final String name() {
        return "ip-api";
    }

    @Override
    public final ProviderResult lookup(String ip) throws IOException, InterruptedException {
        String fields = "status,message,proxy,hosting,mobile,isp,country,countryCode";
        String url = this.apiKey.isEmpty()
                ? "http://ip-api.com/json/" + ip + "?fields=" + fields
                : "https://pro.ip-api.com/json/" + ip + "?fields=" + fields + "&key=" + URLEncoder.encode(this.apiKey, StandardCharsets.UTF_8);
        String body = HttpFetcher.fetch(URI.create(url), this.timeoutMs, 16384);
        JsonObject json = JsonUtil.parseObject(body);
        String status = JsonUtil.getString(json, "status");
        // A missing status is treated as failure, and the message is cut to 80 characters before
        // being reported.
        if (!"success".equals(status)) {
            String message = JsonUtil.getString(json, "message");
            return ProviderResult.ofError(this.name(), "ip-api respondi\u00f3 " + (status == null ? "sin estado" : status) + (message == null ? "" : ": " + JsonUtil.truncate(message)));
        }
        Boolean proxy = JsonUtil.getBoolean(json, "proxy");
        Boolean hosting = JsonUtil.getBoolean(json, "hosting");
        Boolean mobile = JsonUtil.getBoolean(json, "mobile");
        // Only proxy and hosting are required; a missing mobile flag counts as false.
        if (proxy == null || hosting == null) {
            throw new IOException("respuesta incompleta");
        }
        String isp = JsonUtil.getString(json, "isp");
        String country = JsonUtil.getString(json, "country");
        String code = JsonUtil.getString(json, "countryCode");
        // This service reports no VPN, Tor or score, so those are false and null, and only proxy,
        // hosting and mobile can raise the detector's verdict.
        return ProviderResult.ofFlags(this.name(), false, proxy, false, hosting, Boolean.TRUE.equals(mobile), null, code, country, isp);
    }
}
