// Stand-in for the outside services the plug-in calls by name: ip-api, proxycheck, the Tor Project's exit list and
// Discord webhooks. A loopback HTTP proxy that the JVM's proxy settings point at: plain requests come as proxy
// requests, HTTPS ones as CONNECT and are answered over TLS with a certificate made at start with keytool.
// Answers come from a CSV of documentation-range addresses; nothing leaves the machine.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class OutsideServices {
    private static final String HOSTS = "ip-api.com,pro.ip-api.com,proxycheck.io,check.torproject.org,"
            + "discord.com,discordapp.com,ptb.discord.com,canary.discord.com";
    private static final String PASSWORD = "standin";

    /** One line of the CSV: what both lookup services know of an address. */
    record Address(String ip, String isp, String country, String code, boolean proxy, String type, int risk,
            boolean hosting, boolean mobile) {
    }

    private final Map<String, Address> addresses;
    private final SSLContext tls;
    private final PrintStream out;

    private OutsideServices(Map<String, Address> addresses, SSLContext tls, PrintStream out) {
        this.addresses = addresses;
        this.tls = tls;
        this.out = out;
    }

    /** Starts the proxy and points this JVM's proxy and trust settings at it. A null csv reads standin/addresses.csv. */
    public static void start(Path csv, PrintStream out) throws Exception {
        SSLContext tls = certificate();
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        OutsideServices services = new OutsideServices(read(csv), tls, out);
        for (String scheme : List.of("http", "https")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> services.serve(socket), "standin-service");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException error) {
                    return;
                }
            }
        }, "standin-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** A key pair for the services' host names, made by keytool in a temporary folder and trusted by this JVM. */
    private static SSLContext certificate() throws Exception {
        Path store = Files.createTempDirectory("zguard-standin").resolve("services.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "services", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=standin", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"),
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String log = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool falló: " + log);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Clients built after this trust the stand-in even when the JVM's default context was made earlier.
        SSLContext.setDefault(tls);
        return tls;
    }

    /** Columns: ip,isp,country,countryCode,proxy,type,risk,hosting,mobile; # starts a comment. */
    private static Map<String, Address> read(Path csv) throws IOException {
        InputStream in = csv != null ? Files.newInputStream(csv)
                : OutsideServices.class.getResourceAsStream("/standin/addresses.csv");
        Map<String, Address> addresses = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).forEach(line -> {
                String[] c = line.split(",", -1);
                addresses.put(c[0], new Address(c[0], c[1], c[2], c[3], "yes".equals(c[4]), c[5],
                        Integer.parseInt(c[6]), "yes".equals(c[7]), "yes".equals(c[8])));
            });
        }
        return addresses;
    }

    private void serve(Socket socket) {
        try (socket) {
            Request request = Request.read(socket.getInputStream());
            if (request.method.equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String host = request.target.substring(0, request.target.lastIndexOf(':'));
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true)) {
                    secure.setUseClientMode(false);
                    Request inner = Request.read(secure.getInputStream());
                    answer(host, URI.create(inner.target), inner.body, secure.getOutputStream());
                }
            } else {
                URI uri = URI.create(request.target);
                answer(uri.getHost(), uri, request.body, socket.getOutputStream());
            }
        } catch (IOException | RuntimeException error) {
            out.println("[Servicios] Petición fallida: " + error);
        }
    }

    private void answer(String host, URI uri, String body, OutputStream response) throws IOException {
        String path = uri.getRawPath();
        if (host.endsWith("ip-api.com") && path.startsWith("/json/")) {
            Address address = lookup(path.substring(6));
            JsonObject json = new JsonObject();
            json.addProperty("status", "success");
            json.addProperty("country", address.country);
            json.addProperty("countryCode", address.code);
            json.addProperty("isp", address.isp);
            json.addProperty("mobile", address.mobile);
            json.addProperty("proxy", address.proxy);
            json.addProperty("hosting", address.hosting);
            // Only a comma list of field names is honoured here; ip-api also accepts a numeric
            // field mask.
            String fields = query(uri).get("fields");
            if (fields != null) {
                List<String> requested = List.of(fields.split(","));
                json.keySet().removeIf(key -> !requested.contains(key));
            }
            send(response, 200, "application/json", json.toString());
        } else if (host.equals("proxycheck.io") && path.startsWith("/v2/")) {
            // Query flags such as vpn, asn and risk are ignored, so provider, country, isocode and
            // risk are always sent; proxycheck adds those only when the matching flag is set.
            Address address = lookup(path.substring(4));
            JsonObject data = new JsonObject();
            data.addProperty("provider", address.isp);
            data.addProperty("country", address.country);
            data.addProperty("isocode", address.code);
            data.addProperty("proxy", address.proxy ? "yes" : "no");
            if (!address.type.isEmpty()) {
                data.addProperty("type", address.type);
            }
            data.addProperty("risk", address.risk);
            JsonObject json = new JsonObject();
            json.addProperty("status", "ok");
            json.add(address.ip, data);
            send(response, 200, "application/json", json.toString());
        } else if (host.equals("check.torproject.org") && path.equals("/torbulkexitlist")) {
            send(response, 200, "text/plain", addresses.values().stream()
                    .filter(address -> address.type.equalsIgnoreCase("TOR")).map(Address::ip).collect(Collectors.joining("\n")));
        } else if (host.contains("discord") && path.startsWith("/api/webhooks/")) {
            for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("embeds")) {
                JsonObject embed = element.getAsJsonObject();
                out.println("[Discord] " + embed.get("title").getAsString() + " " + embed.get("description").getAsString());
                JsonArray fields = embed.getAsJsonArray("fields");
                for (JsonElement field : fields) {
                    out.println("[Discord]   " + field.getAsJsonObject().get("name").getAsString() + ": "
                            + field.getAsJsonObject().get("value").getAsString());
                }
            }
            send(response, 204, "text/plain", "");
        } else {
            send(response, 404, "text/plain", "no encontrado");
        }
    }

    /** An address that is not in the CSV is a clean residential one. */
    private Address lookup(String ip) {
        return addresses.getOrDefault(ip, new Address(ip, "Example Broadband", "Spain", "ES", false, "", 0, false, false));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return params;
    }

    private static void send(OutputStream response, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status < 300 ? " OK" : " Not Found") + "\r\n"
                + (status == 204 ? "" : "Content-Type: " + type + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\n")
                + "Connection: close\r\n\r\n";
        response.write(head.getBytes(StandardCharsets.US_ASCII));
        response.write(bytes);
        response.flush();
    }

    /** The request line, headers and body of one HTTP/1.1 request, read byte by byte so nothing past it is taken. */
    private record Request(String method, String target, String body) {
        static Request read(InputStream in) throws IOException {
            String[] line = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            return new Request(line[0], line[1], new String(in.readNBytes(length), StandardCharsets.UTF_8));
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString(StandardCharsets.US_ASCII);
        }
    }
}
