// Stand-in for the mihomo proxy core (io.github.oviron.libmihomo), which no registry serves. It is
// no proxy engine: it loads the configuration's proxies, answers DNS on the tunnel's DNS addresses
// and times TCP connections to the nodes, which is what MyWall's MihomoCore asks of the core.
package io.github.oviron.libmihomo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

public final class Clash {
    public static final Clash INSTANCE = new Clash();

    private boolean loaded;
    private volatile List<Map<?, ?>> proxies = List.of();
    private final List<DatagramSocket> dnsSockets = new ArrayList<>();
    private final Map<String, Integer> fakeIps = new HashMap<>();

    private Clash() {
    }

    /** The real core loads its native library from dir; here there is none to load. */
    public synchronized void load(String dir) {
        loaded = true;
    }

    public synchronized void assertReady() {
        if (!loaded) {
            throw new IllegalStateException("mihomo core not loaded");
        }
    }

    /** Reads home-dir/config.yaml; answers "" when it holds a non-empty proxies list. */
    public void quickSetup(String params, String overrides, InvokeInterface callback) {
        String error;
        try {
            // Unlike the real core, overrides is ignored and only proxies are kept from the file.
            Path config = Path.of(new JSONObject(params).getString("home-dir"), "config.yaml");
            Object document = new Load(LoadSettings.builder().build())
                    .loadFromString(Files.readString(config, StandardCharsets.UTF_8));
            if (document instanceof Map<?, ?> root && root.get("proxies") instanceof List<?> list
                    && !list.isEmpty()) {
                List<Map<?, ?>> kept = new ArrayList<>();
                for (Object proxy : list) {
                    kept.add((Map<?, ?>) proxy);
                }
                proxies = kept;
                error = "";
            } else {
                error = "configuration has no proxies";
            }
        } catch (Exception exception) {
            error = String.valueOf(exception.getMessage());
        }
        callback.onResult(error);
    }

    /** Answers DNS queries on UDP port 53 of each address in dns with an A record per name. */
    public synchronized void startTUN(int fd, TunInterface tun, String name, String stack,
                                      String address, String dns, int mtu) throws IOException {
        // Unlike the real core, fd, tun, stack, address and mtu are ignored, and no packet is ever
        // read from the tunnel; only DNS sockets are bound.
        for (String server : dns.split(",")) {
            DatagramSocket socket = new DatagramSocket(
                    new InetSocketAddress(InetAddress.getByName(server.trim()), 53));
            dnsSockets.add(socket);
            Thread thread = new Thread(() -> serveDns(socket), "mihomo-dns-" + server);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serveDns(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] reply = answer(buffer, packet.getLength());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One question in, the same question with one A record for it out; null for anything else. */
    private byte[] answer(byte[] query, int length) {
        if (length < 12 || (query[2] & 0x80) != 0 || query[4] != 0 || query[5] != 1) {
            return null;
        }
        int end = 12;
        StringBuilder name = new StringBuilder();
        while (end < length && query[end] != 0) {
            int label = query[end] & 0xff;
            name.append(new String(query, end + 1, Math.min(label, length - end - 1),
                    StandardCharsets.US_ASCII)).append('.');
            end += label + 1;
        }
        end += 5;
        if (end > length || query[end - 4] != 0 || query[end - 3] != 1) {
            return null;
        }
        int host;
        synchronized (fakeIps) {
            host = fakeIps.computeIfAbsent(name.toString(), ignored -> fakeIps.size() + 1);
        }
        byte[] reply = new byte[end + 16];
        System.arraycopy(query, 0, reply, 0, end);
        reply[2] = (byte) (0x80 | (query[2] & 0x01));
        reply[3] = (byte) 0x80;
        // One answer; the authority and additional sections of the query are not echoed.
        reply[7] = 1;
        Arrays.fill(reply, 8, 12, (byte) 0);
        byte[] record = {(byte) 0xc0, 0x0c, 0, 1, 0, 1, 0, 0, 0, 1, 0, 4,
                (byte) 198, 18, (byte) (host >> 8), (byte) host};
        System.arraycopy(record, 0, reply, end, record.length);
        return reply;
    }

    public void invokeAction(String json, InvokeInterface callback) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(json);
            switch (request.getString("method")) {
                case "testDelay" -> reply.put("data", testDelay(new JSONObject(request.getString("data"))));
                // Does nothing here, since this stub keeps no connections to close.
                case "closeAllConnections" -> {
                }
                default -> reply.put("error", "unknown method " + request.getString("method"));
            }
        } catch (Exception exception) {
            callback.onResult("{\"error\":" + JSONObject.quote(String.valueOf(exception.getMessage())) + "}");
            return;
        }
        callback.onResult(reply.toString());
    }

    /** Milliseconds to open a TCP connection to the named proxy's server and port, else -1. */
    private long testDelay(JSONObject data) {
        for (Map<?, ?> proxy : proxies) {
            if (data.optString("proxy-name").equals(proxy.get("name"))) {
                long started = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(String.valueOf(proxy.get("server")),
                            ((Number) proxy.get("port")).intValue()), data.optInt("timeout", 5000));
                    return Math.max(1, (System.nanoTime() - started) / 1_000_000);
                } catch (IOException | RuntimeException unreachable) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public synchronized void stopTun() {
        for (DatagramSocket socket : dnsSockets) {
            socket.close();
        }
        dnsSockets.clear();
    }
}
