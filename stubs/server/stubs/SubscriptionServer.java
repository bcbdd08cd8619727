// Stand-in for the provider's subscription server, for the tests: HTTPS on 127.0.0.1 with the
// self-signed key in stubs/server.p12. It serves a Clash YAML file per token with its usage
// headers, binds devices by the client's X-MyWall-Device-ID up to a limit, and answers the errors
// the app handles (410 unknown or revoked, 403 device_id_required / device_not_bound,
// 409 device_limit_reached / monthly_quota_exceeded).
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SubscriptionServer {
    private static final char[] PASSWORD = "mywall-test".toCharArray();

    private final Map<String, Token> tokens = new HashMap<>();
    private final HttpsServer server;

    private static final class Token {
        String yaml;
        String usage;
        long upload;
        long download;
        long total;
        String quotaReset;
        int deviceLimit = Integer.MAX_VALUE;
        final Map<String, Integer> devices = new LinkedHashMap<>();
        int nextCode = 1;
    }

    private SubscriptionServer(HttpsServer server) {
        this.server = server;
    }

    public static SubscriptionServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/server.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        SubscriptionServer subscriptions = new SubscriptionServer(https);
        https.createContext("/sub/", subscriptions::handle);
        https.start();
        return subscriptions;
    }

    public String url(String token) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/sub/" + token;
    }

    /** Serves yaml for token, creating the token with no usage headers if it is new. */
    public synchronized void put(String token, String yaml) {
        tokens.computeIfAbsent(token, ignored -> new Token()).yaml = yaml;
    }

    /** Sets the Subscription-Userinfo counts and expiry, and X-MyWall-Quota-Reset (null: none). */
    public synchronized void usage(String token, long upload, long download, long total,
                                   long expire, Long quotaReset) {
        Token entry = tokens.get(token);
        entry.upload = upload;
        entry.download = download;
        entry.total = total;
        entry.usage = "upload=" + upload + "; download=" + download + "; total=" + total
                + "; expire=" + expire;
        entry.quotaReset = quotaReset == null ? null : quotaReset.toString();
    }

    public synchronized void limitDevices(String token, int limit) {
        tokens.get(token).deviceLimit = limit;
    }

    public synchronized void unbindDevices(String token) {
        tokens.get(token).devices.clear();
    }

    public synchronized void revoke(String token) {
        tokens.remove(token);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Token entry = tokens.get(exchange.getRequestURI().getPath().substring("/sub/".length()));
        Headers request = exchange.getRequestHeaders();
        String mode = request.getFirst("X-MyWall-Subscription-Mode");
        String device = request.getFirst("X-MyWall-Device-ID");
        Headers response = exchange.getResponseHeaders();
        if (entry == null) {
            reply(exchange, 410, null);
            return;
        }
        if ("check".equals(mode)) {
            boolean usedUp = entry.total > 0 && entry.upload + entry.download >= entry.total;
            reply(exchange, usedUp ? 409 : 200, usedUp ? "monthly_quota_exceeded" : null);
            return;
        }
        if (device == null) {
            reply(exchange, 403, "device_id_required");
            return;
        }
        if (!entry.devices.containsKey(device)) {
            if (!"import".equals(mode)) {
                reply(exchange, 403, "device_not_bound");
                return;
            }
            if (entry.devices.size() >= entry.deviceLimit) {
                response.set("X-MyWall-Device-Limit", String.valueOf(entry.deviceLimit));
                reply(exchange, 409, "device_limit_reached");
                return;
            }
            entry.devices.put(device, entry.nextCode++);
        }
        response.set("X-MyWall-Device-Code", String.valueOf(entry.devices.get(device)));
        if (entry.usage != null) {
            response.set("Subscription-Userinfo", entry.usage);
        }
        if (entry.quotaReset != null) {
            response.set("X-MyWall-Quota-Reset", entry.quotaReset);
        }
        response.set("Content-Type", "text/yaml; charset=utf-8");
        byte[] body = entry.yaml.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static void reply(HttpExchange exchange, int status, String error) throws IOException {
        if (error != null) {
            exchange.getResponseHeaders().set("X-MyWall-Subscription-Error", error);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
