/*
 * Checks an HTTPS subscription address, downloads it within time, size and redirect limits, and
 * turns the returned YAML into a rebuilt configuration held in a Profile. request drives this with
 * a loop: each attempt opens a connection through a ConnectionFactory and maps server error
 * headers and statuses to Failure problems. It follows same-host redirects, and on a 2xx status
 * reads a bounded UTF-8 body. makeProfile screens the YAML three ways (event scan, node-tree
 * check, literal load), validates proxies and rules, and dumps a configuration whose other
 * settings are fixed. Usage and expiry come from response headers, and canUseCache and
 * checkAvailability sort failures for callers.
 */
package com.rentatix.mywall;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.api.lowlevel.Parse;
import org.snakeyaml.engine.v2.events.Event;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.ScalarNode;
import org.snakeyaml.engine.v2.nodes.SequenceNode;
import org.snakeyaml.engine.v2.nodes.Tag;

/**
 * 验证订阅链接、限制下载与解析，并生成 Clash 配置。
 */
final class Subscription {
    /**
     * Byte ceiling of 524288 shared by the declared-length check, the streaming read loop, the
     * string check in makeProfile and the YAML code-point limit.
     */
    static final int MAX_BYTES = 512 * 1024;

    /**
     * Each constant's header value is sent unchanged as the X-MyWall-Subscription-Mode request
     * header; CHECK also shortens timeouts and skips reading the body.
     */
    enum Mode {
        IMPORT("import"),
        REFRESH("refresh"),
        CHECK("check");

        final String header;

        Mode(String header) {
            this.header = header;
        }
    }

    /**
     * Each problem carries the user-facing text that Failure uses as its exception message unless
     * a more specific message is built.
     */
    enum Problem {
        ADDRESS("请输入有效的 HTTPS Clash 订阅链接。"),
        SIZE("订阅文件超过 512 KB。"),
        FORMAT("订阅未返回有效的 Clash 节点配置。"),
        UNSUPPORTED("此版本支持 Hysteria2 节点和内联规则。当前订阅包含其他配置。"),
        EXPIRED("订阅链接已失效，请更换订阅链接。"),
        DEVICE_LIMIT("此订阅的设备名额已满。请联系管理员解绑旧设备后重试。"),
        DEVICE_NOT_BOUND("此设备未绑定或已解绑。请重新导入订阅链接。"),
        DEVICE_IDENTITY("无法验证此设备的订阅绑定。请重新导入或联系管理员。"),
        QUOTA_EXCEEDED("本期订阅流量已用完。流量重置或管理员提高额度后即可连接。"),
        RESPONSE("订阅服务器返回了无法使用的响应。"),
        NETWORK("无法下载订阅，请检查网络后重试。"),
        STORAGE("无法保存订阅，请检查设备存储。");

        final String message;

        Problem(String message) {
            this.message = message;
        }
    }

    static final class Failure extends Exception {
        final Problem problem;
        /**
         * HTTP status behind the failure, or 0 when no status applies, such as address, size or
         * format errors and an exhausted redirect loop.
         */
        final int status;

        Failure(Problem problem) {
            this(problem, 0);
        }

        /**
         * Only RESPONSE with a positive status gets a status-specific message, so a status of 502
         * yields text naming HTTP 502, while RESPONSE with 0 keeps the generic text.
         */
        Failure(Problem problem, int status) {
            this(problem, status,
                    problem == Problem.RESPONSE && status > 0
                            ? "订阅服务器返回 HTTP " + status + "，请检查链接或令牌。"
                            : problem.message);
        }

        private Failure(Problem problem, int status, String message) {
            super(message);
            this.problem = problem;
            this.status = status;
        }

        /**
         * Builds the 409 device-limit failure from the raw limit header: "3" puts 3 into the
         * message, while null, "0", "abc" or "250" (over 100) fall back to the generic text.
         */
        static Failure deviceLimit(String rawLimit) {
            Long limit = positiveNumber(rawLimit);
            if (limit == null || limit > 100) {
                return new Failure(Problem.DEVICE_LIMIT, 409);
            }
            return new Failure(
                    Problem.DEVICE_LIMIT,
                    409,
                    "此订阅最多绑定 " + limit + " 台设备，名额已满。请联系管理员解绑旧设备后重试。"
            );
        }
    }

    /**
     * Opening seam for request, so callers such as checkAvailability can supply their own
     * connection source; fetch opens the URL directly.
     */
    @FunctionalInterface
    interface ConnectionFactory {
        HttpsURLConnection open(URL url) throws IOException;
    }

    /**
     * Returns the device ID to send after a device_id_required response; it receives the address
     * first passed to request, never a redirect target, and may itself fail.
     */
    @FunctionalInterface
    interface DeviceIdentifier {
        String forOrigin(URI downloadOrigin) throws Failure;
    }

    record Profile(URI address, String configuration, List<String> nodeNames, long updatedAt, Long deviceCode, Usage usage, Long expiresAt) {
        /**
         * Formats in the device's default time zone and appends the expired marker once expiresAt
         * is at or before the current Unix second.
         */
        String expirationText() {
            if (expiresAt == null) return "到期时间：未提供";
            String formatted = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochSecond(expiresAt));
            return "到期时间：" + formatted + (expiresAt <= System.currentTimeMillis() / 1000 ? "（已过期）" : "");
        }
    }

    /** resetEpoch 为 0 表示未提供重置日；> 0 时为下次重置 Unix 秒时间戳。 */
    record Usage(long uploaded, long downloaded, long total, long resetEpoch) {
        private long used() {
            // Saturates instead of overflowing: uploaded of Long.MAX_VALUE - 5 with downloaded of
            // 10 gives Long.MAX_VALUE rather than a negative sum.
            return uploaded > Long.MAX_VALUE - downloaded ? Long.MAX_VALUE : uploaded + downloaded;
        }

        /**
         * True once a known reset time has passed, meaning the usage counters are from an earlier
         * period.
         */
        boolean needsRefresh() {
            return resetEpoch > 0 && resetEpoch <= System.currentTimeMillis() / 1000;
        }

        boolean blocksConnection() {
            // Blocks only with a finite total, a known reset time still in the future, and usage
            // at or over total; a total of 0 means unlimited and never blocks.
            return total > 0 && resetEpoch > 0 && !needsRefresh() && used() >= total;
        }

        int percent() {
            // Divides by at least 1, so an unlimited total of 0 with any bytes used yields 100; 5
            // GB used of 10 GB yields 50, and values are capped at 100.
            return (int) Math.min(100, used() * 100.0 / Math.max(1, total));
        }

        String displayText() {
            // A passed reset time replaces the figures with a prompt to refresh, since the stored
            // counters belong to the previous period.
            if (needsRefresh()) return (total == 0 ? "不限量 · " : "") + "新流量周期已开始，请更新订阅查看用量。";
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(2);
            long usedBytes = used();
            // Chooses the largest unit under the next threshold with up to two decimals in the
            // default locale: 1536 bytes shows as 1.5 KB, and exactly 0 shows as 0 GB.
            String used = usedBytes == 0 ? "0 GB"
                    : usedBytes < 1024 ? usedBytes + " B"
                    : usedBytes < 1024 * 1024 ? format.format(usedBytes / 1024.0) + " KB"
                    : usedBytes < 1024.0 * 1024 * 1024 ? format.format(usedBytes / (1024.0 * 1024)) + " MB"
                    : format.format(usedBytes / (1024.0 * 1024 * 1024)) + " GB";
            String totalText = total == 0 ? "不限量" : format.format(total / (1024.0 * 1024 * 1024)) + " GB";
            // The "本期" prefix appears only when a reset time is known, marking the figure as this
            // period's usage.
            return (resetEpoch == 0 ? "已用 " : "本期已用 ") + used + " / " + totalText;
        }
    }

    /**
     * Loader settings shared by the three YAML passes: duplicate keys fail, no aliases are allowed
     * for collections, and input is capped at MAX_BYTES code points.
     */
    private static final LoadSettings YAML = LoadSettings.builder()
            .setAllowDuplicateKeys(false)
            .setMaxAliasesForCollections(0)
            .setCodePointLimit(MAX_BYTES)
            .build();
    /**
     * Names a proxy may not take; of these, only DIRECT, REJECT and REJECT-DROP are accepted as
     * rule targets in parseRules.
     */
    private static final Set<String> RESERVED = Set.of("DIRECT", "REJECT", "REJECT-DROP", "PASS", "COMPATIBLE", "GLOBAL");
    /**
     * Whitelist of proxy keys; a node with any other key is rejected as UNSUPPORTED.
     */
    private static final Set<String> NODE_FIELDS = Set.of(
            "name", "type", "server", "port", "password", "udp", "sni", "alpn",
            "obfs", "obfs-password", "skip-cert-verify", "fingerprint",
            "ports", "hop-interval", "up", "down", "disable-mtu-discovery"
    );
    /**
     * Rule types parseRules accepts; MATCH takes one argument, and every other type takes a value
     * and a target.
     */
    private static final Set<String> RULE_TYPES = Set.of(
            "DOMAIN", "DOMAIN-SUFFIX", "DOMAIN-KEYWORD", "DOMAIN-WILDCARD",
            "IP-CIDR", "IP-CIDR6", "SRC-IP-CIDR", "DST-PORT", "SRC-PORT", "NETWORK", "MATCH"
    );

    /**
     * Accepts only https with a host, no user info, no fragment, and either no port (-1) or a port
     * from 1 to 65535; a port of 0 or a syntax error ends in ADDRESS.
     */
    static URI parseAddress(String input) throws Failure {
        try {
            URI uri = new URI(input.trim());
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawFragment() == null && (uri.getPort() == -1 || uri.getPort() > 0 && uri.getPort() <= 65_535)) {
                return uri;
            }
        } catch (URISyntaxException ignored) {
        }
        throw new Failure(Problem.ADDRESS);
    }

    static Profile fetch(URI address, Mode mode, DeviceIdentifier deviceIdentifier) throws IOException, Failure {
        // The cast assumes an HTTPS URL, which parseAddress guarantees for addresses it returned.
        return request(address, url -> (HttpsURLConnection) url.openConnection(), mode, deviceIdentifier);
    }

    /**
     * Returns only EXPIRED or QUOTA_EXCEEDED; every other failure, including network errors,
     * returns null, so null means no definite block was found rather than a confirmed success.
     */
    static Problem checkAvailability(URI address, ConnectionFactory factory) {
        try {
            request(address, factory, Mode.CHECK, null);
            return null;
        } catch (Failure e) {
            if (e.problem == Problem.EXPIRED || e.problem == Problem.QUOTA_EXCEEDED) return e.problem;
            return null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    static Profile request(URI address, ConnectionFactory factory, Mode mode, DeviceIdentifier deviceIdentifier) throws IOException, Failure {
        URI current = address;
        boolean check = mode == Mode.CHECK;
        // One overall deadline covers every attempt in this call, including redirects and the
        // device-ID retry: 12 seconds for CHECK, 30 otherwise.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(check ? 12 : 30);
        String deviceId = null;
        int redirects = 0;
        // Six redirects can be followed; the sixth raises the counter to 6, the loop ends, and the
        // call fails with RESPONSE and status 0.
        while (redirects <= 5) {
            HttpsURLConnection connection = factory.open(current.toURL());
            try {
                // Per-attempt timeout is the smaller of 8 s or 15 s and the time left, so a late
                // attempt cannot outlive the overall deadline.
                int timeout = Math.min(check ? 8_000 : 15_000, remainingMillis(deadline));
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // Redirects are handled by hand so each target can be checked against the original
                // host and port.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "Clash.Meta/1.19.34");
                connection.setRequestProperty("Accept", "application/yaml, text/yaml, text/plain, */*;q=0.5");
                connection.setRequestProperty("X-MyWall-Subscription-Mode", mode.header);
                // Device headers are added only on attempts after the first device_id_required
                // response has supplied an ID.
                if (deviceId != null) {
                    connection.setRequestProperty("X-MyWall-Device-ID", deviceId);
                    connection.setRequestProperty("X-MyWall-Device-Platform", "android");
                }

                int status = connection.getResponseCode();
                String error = connection.getHeaderField("X-MyWall-Subscription-Error");
                // Device-specific 409 and 403 cases are tested before the generic status mapping
                // below; otherwise device_not_bound would be reported as EXPIRED.
                if (status == 409 && "device_limit_reached".equals(error)) throw Failure.deviceLimit(connection.getHeaderField("X-MyWall-Device-Limit"));
                if (status == 409 && "monthly_quota_exceeded".equals(error)) throw new Failure(Problem.QUOTA_EXCEEDED, status);
                if (status == 403 && "device_not_bound".equals(error)) throw new Failure(Problem.DEVICE_NOT_BOUND, status);
                if (status == 403 && "device_id_required".equals(error)) {
                    // In CHECK mode no identifier is passed in, and this throw happens before it
                    // would be called.
                    if (check || deviceId != null) throw new Failure(Problem.DEVICE_IDENTITY, status);
                    // Only the first device_id_required response gets here. The identifier is
                    // asked for the original address, not the redirect target, and the same URL is
                    // retried without counting a redirect. A second such response throws above.
                    deviceId = deviceIdentifier.forOrigin(address);
                    continue;
                }
                // Any remaining 401, 403, 404 or 410 is read as a dead link.
                if (status == 401 || status == 403 || status == 404 || status == 410) throw new Failure(Problem.EXPIRED, status);
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    // The finally block still disconnects this connection before continue starts
                    // the next attempt.
                    current = redirect(address, current, connection.getHeaderField("Location"), status);
                    redirects++;
                    continue;
                }
                // Other non-2xx codes keep their status so canUseCache can treat 429 and 5xx as
                // temporary.
                if (status < 200 || status >= 300) throw new Failure(Problem.RESPONSE, status);
                // A check needs only the status, so the body is never read.
                if (check) return null;
                // Rejects early only when a length is declared; an unknown length of -1 passes to
                // the counted read below.
                if (connection.getContentLengthLong() > MAX_BYTES) throw new Failure(Problem.SIZE);
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    int read;
                    while (true) {
                        // The result is discarded; the call throws SocketTimeoutException once the
                        // overall deadline has passed between reads.
                        remainingMillis(deadline);
                        read = input.read(data);
                        if (read == -1) break;
                        // The declared length is -1 when unknown, so this running total is
                        // what keeps the body at or under MAX_BYTES. The check runs before the
                        // chunk is written.
                        if (output.size() + read > MAX_BYTES) throw new Failure(Problem.SIZE);
                        output.write(data, 0, read);
                    }
                    final String content;
                    try {
                        // A fresh decoder reports malformed bytes instead of replacing them, so
                        // invalid UTF-8 becomes FORMAT rather than garbled text.
                        content = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(output.toByteArray())).toString();
                    } catch (CharacterCodingException e) {
                        throw new Failure(Problem.FORMAT);
                    }
                    // The profile records the address first given, not any redirect target, and
                    // reads Subscription-Userinfo twice, once for usage and once for expiry.
                    return makeProfile(
                            content,
                            address,
                            positiveNumber(connection.getHeaderField("X-MyWall-Device-Code")),
                            parseUsage(connection.getHeaderField("Subscription-Userinfo"), connection.getHeaderField("X-MyWall-Quota-Reset")),
                            parseExpiry(connection.getHeaderField("Subscription-Userinfo"))
                    );
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new Failure(Problem.RESPONSE);
    }

    /**
     * Returns a value only for a positive long: "42" gives 42, while null, "0", "-5" and "12a"
     * give null.
     */
    private static Long positiveNumber(String raw) {
        if (raw == null) return null;
        try {
            long value = Long.parseLong(raw);
            return value > 0 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Scans semicolon-separated key=value parts with a case-insensitive key: "upload=1;
     * expire=1700000000" gives 1700000000; a zero, invalid or over-ceiling expire is skipped and
     * scanning continues.
     */
    static Long parseExpiry(String value) {
        if (value == null) return null;
        for (String part : value.split(";")) {
            String[] assignment = part.split("=", 2);
            if (assignment.length != 2 || !assignment[0].trim().equalsIgnoreCase("expire")) continue;
            Long expires = positiveNumber(assignment[1].trim());
            if (expires != null && expires <= 253_402_300_799L) return expires;
        }
        return null;
    }

    /**
     * "upload=10; download=20; total=100" gives Usage(10, 20, 100, reset); negative or non-numeric
     * values are dropped, and a repeated key keeps its last value.
     */
    static Usage parseUsage(String value, String quotaReset) {
        if (value == null) return null;
        Map<String, Long> fields = new LinkedHashMap<>();
        for (String part : value.split(";")) {
            String[] assignment = part.split("=", 2);
            if (assignment.length != 2) continue;
            try {
                long parsed = Long.parseLong(assignment[1].trim());
                if (parsed >= 0) fields.put(assignment[0].trim().toLowerCase(Locale.ROOT), parsed);
            } catch (NumberFormatException ignored) {
            }
        }
        Long total = fields.get("total");
        Long uploaded = fields.get("upload");
        Long downloaded = fields.get("download");
        // All three counters are required; a header missing any of them yields no usage at all.
        if (uploaded == null || downloaded == null || total == null) return null;
        Long reset = positiveNumber(quotaReset);
        // A missing, non-positive or over-ceiling reset value becomes 0, meaning no reset date.
        return new Usage(uploaded, downloaded, total, reset != null && reset <= 253_402_300_799L ? reset : 0);
    }

    private static int remainingMillis(long deadline) throws SocketTimeoutException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) throw new SocketTimeoutException();
        // At least 1 ms is returned, because a timeout of 0 would mean no timeout at all on the
        // connection.
        return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    /**
     * Resolves Location against the current URL, so a relative "/next" stays on the same server,
     * then requires https, the original host ignoring case, and the same effective port.
     */
    static URI redirect(URI original, URI current, String location, int status) throws Failure {
        try {
            if (location != null) {
                URI candidate = parseAddress(current.resolve(location).toString());
                if (original.getHost().equalsIgnoreCase(candidate.getHost()) && port(original) == port(candidate)) return candidate;
            }
        } catch (IllegalArgumentException | Failure ignored) {
        }
        // A missing Location, a bad URI or a host or port change all fail with the redirect's
        // status.
        throw new Failure(Problem.RESPONSE, status);
    }

    /**
     * Treats an absent port as 443, so an explicit :443 and no port compare equal.
     */
    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    /**
     * True for temporary conditions (RESPONSE with 429 or 5xx, timeouts, DNS and socket errors),
     * and false for every other Failure, such as EXPIRED, SIZE or FORMAT.
     */
    static boolean canUseCache(Exception error) {
        return error instanceof Failure failure
                && failure.problem == Problem.RESPONSE
                && (failure.status == 429 || failure.status >= 500 && failure.status <= 599)
                || error instanceof SocketTimeoutException
                || error instanceof UnknownHostException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException
                || error instanceof SocketException
                || error instanceof EOFException;
    }

    /**
     * Builds a profile with no device code, usage or expiry.
     */
    static Profile makeProfile(String content, URI address) throws Failure {
        return makeProfile(content, address, null, null, null);
    }

    private static Profile makeProfile(String content, URI address, Long deviceCode, Usage usage, Long expiresAt) throws Failure {
        // Repeats the byte limit for callers that pass content directly instead of through
        // request.
        if (content.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new Failure(Problem.SIZE);
        Object document;
        try {
            // Counts open collections from the event stream before any tree is built: the root
            // mapping is depth 1, so a twelfth nested level fails.
            int depth = 0;
            for (Event event : new Parse(YAML).parseString(content)) // 防止 YAML 别名放大攻击
                switch (event.getEventId()) {
                    case MappingStart, SequenceStart -> {
                        if (++depth >= 12) throw new Failure(Problem.FORMAT);
                    }
                    case MappingEnd, SequenceEnd -> depth--;
                    // Any alias event rejects the document, even one the loader limit would allow.
                    case Alias -> throw new Failure(Problem.FORMAT);
                    default -> {
                    }
                }
            // An empty stream has no node and is rejected.
            Node composed = new Compose(YAML).composeString(content).orElseThrow(() -> new Failure(Problem.FORMAT));
            // The node check runs before the load, so tags and anchors are refused before any
            // objects are built.
            if (!isPlain(composed, 0)) throw new Failure(Problem.FORMAT);
            // Failures thrown above are checked exceptions, not RuntimeException, so they pass
            // through this try unchanged; only loader runtime errors become FORMAT.
            document = new Load(YAML).loadFromString(content); // 仅解析字面数据；Compose 已禁用锚点/别名。
        } catch (RuntimeException e) {
            throw new Failure(Problem.FORMAT);
        }
        // The root must be a mapping whose proxies entry is a non-empty list; this guarantees
        // parseRules at least one name.
        if (!(document instanceof Map<?, ?> root) || !(root.get("proxies") instanceof List<?> proxies) || proxies.isEmpty()) {
            throw new Failure(Problem.FORMAT);
        }
        // Providers and groups are refused, and mode, when present, must be the string "rule" in
        // any case.
        if (root.containsKey("proxy-providers") || root.containsKey("rule-providers") || root.containsKey("proxy-groups")
                || root.containsKey("mode") && !(root.get("mode") instanceof String mode && mode.equalsIgnoreCase("rule"))) {
            throw new Failure(Problem.UNSUPPORTED);
        }
        // Insertion order is kept, so the first proxy becomes the MATCH fallback and the first
        // entry of nodeNames.
        Set<String> names = new LinkedHashSet<>();
        for (Object item : proxies) {
            if (!(item instanceof Map<?, ?> node)) {
                throw new Failure(Problem.FORMAT);
            }
            // The type is compared exactly and case-sensitively, so any other type or casing is
            // UNSUPPORTED.
            if (!"hysteria2".equals(node.get("type"))) {
                throw new Failure(Problem.UNSUPPORTED);
            }
            // Names must be usable inside rule strings: "HK,1" would split into an extra field, so
            // commas, line breaks and NUL are refused, as are reserved and duplicate names.
            if (!(node.get("name") instanceof String name)
                    || name.isEmpty()
                    || name.contains(",")
                    || name.matches("(?s).*\\R.*")
                    || name.indexOf(0) >= 0
                    || RESERVED.contains(name)
                    || !names.add(name)) {
                throw new Failure(Problem.FORMAT);
            }
            // The port must load as an Integer from 1 to 65535; a quoted "443" is a String and
            // fails, as does any key outside NODE_FIELDS.
            if (!NODE_FIELDS.containsAll(node.keySet())
                    || !nonEmptyString(node.get("server"))
                    || !nonEmptyString(node.get("password"))
                    || !(node.get("port") instanceof Integer port)
                    || port < 1
                    || port > 65_535) {
                throw new Failure(Problem.UNSUPPORTED);
            }
        }
        List<String> rules = parseRules(root, names);
        // Only proxies and validated rules come from the subscription; every other setting is
        // fixed here, and insertion order sets the dumped key order.
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("mode", "rule");
        configuration.put("ipv6", true);
        configuration.put("allow-lan", false);
        configuration.put("log-level", "silent");
        configuration.put("find-process-mode", "off");
        configuration.put("geo-auto-update", false);
        configuration.put("profile", Map.of(
                "store-selected", false,
                "store-fake-ip", false
        ));
        configuration.put("proxies", proxies);
        configuration.put("rules", rules);
        configuration.put("dns", Map.of(
                "enable", true,
                "ipv6", true,
                "enhanced-mode", "fake-ip",
                "respect-rules", true,
                "default-nameserver", List.of("1.1.1.1", "9.9.9.9"),
                "proxy-server-nameserver", List.of(
                        "https://1.1.1.1/dns-query",
                        "https://9.9.9.9/dns-query"
                ),
                "nameserver", List.of(
                        "https://1.1.1.1/dns-query#RULES",
                        "https://9.9.9.9/dns-query#RULES"
                )
        ));
        try {
            String yaml = new Dump(DumpSettings.builder().build()).dumpToString(configuration);
            // The node names are copied into an unmodifiable list, and updatedAt is the build time
            // in milliseconds.
            return new Profile(address, yaml, List.copyOf(names), System.currentTimeMillis(), deviceCode, usage, expiresAt);
        } catch (RuntimeException e) {
            throw new Failure(Problem.FORMAT);
        }
    }

    private static boolean nonEmptyString(Object value) {
        return value instanceof String string && !string.isEmpty();
    }

    /**
     * Returns the subscription's rules in order, each checked for shape and target, plus a MATCH
     * fallback when none exists.
     */
    private static List<String> parseRules(Map<?, ?> root, Set<String> names) throws Failure {
        List<String> rules = new ArrayList<>();
        if (root.containsKey("rules")) {
            if (!(root.get("rules") instanceof List<?> values)) throw new Failure(Problem.FORMAT);
            for (Object value : values) {
                if (!(value instanceof String rule)) throw new Failure(Problem.FORMAT);
                // The -1 limit keeps trailing empty fields, so "DOMAIN,x,Node," has four fields
                // with an empty fourth and is rejected.
                String[] fields = rule.split(",", -1);
                // MATCH needs exactly two fields; other types need three, or four when the fourth
                // is exactly no-resolve, and a non-empty value.
                boolean valid = fields[0].equals("MATCH")
                        ? fields.length == 2
                        : fields.length >= 3
                        && fields.length <= 4
                        && !fields[1].isEmpty()
                        && (fields.length == 3 || fields[3].equals("no-resolve"));
                if (!RULE_TYPES.contains(fields[0])
                        || !valid) {
                    throw new Failure(Problem.UNSUPPORTED);
                }
                // The target is the last required field: index 1 for MATCH, index 2 for the
                // others.
                String target = fields[fields[0].equals("MATCH") ? 1 : 2];
                // Targets must be a proxy name from this document or one of three built-ins; PASS
                // is reserved but not accepted here.
                if (!names.contains(target) && !Set.of("DIRECT", "REJECT", "REJECT-DROP").contains(target)) {
                    throw new Failure(Problem.UNSUPPORTED);
                }
                rules.add(rule);
            }
        }
        // 缺少兜底 MATCH 规则时使用第一个节点补齐。
        if (rules.stream().noneMatch(rule -> rule.startsWith("MATCH,"))) {
            // Safe only because makeProfile has already required at least one proxy, so names is
            // never empty.
            rules.add("MATCH," + names.iterator().next());
        }
        return rules;
    }

    /** 订阅导入只接受纯 YAML 数据；自定义标签、Java 类型标签及锚点均拒绝。 */
    private static boolean isPlain(Node node, int depth) {
        // Mirrors the twelve-level event limit and refuses any anchored node.
        if (depth >= 12 || node.getAnchor().isPresent()) return false;
        // Mappings must carry the default map tag; each key must be a string scalar, unique, and
        // not the merge key.
        if (node instanceof MappingNode mapping && Tag.MAP.equals(node.getTag())) {
            Set<String> keys = new LinkedHashSet<>();
            return mapping.getValue().stream().allMatch(tuple -> {
                Node key = tuple.getKeyNode();
                return key instanceof ScalarNode scalar
                        && Tag.STR.equals(scalar.getTag())
                        && !scalar.getValue().equals("<<")
                        && keys.add(scalar.getValue())
                        && isPlain(scalar, depth + 1)
                        && isPlain(tuple.getValueNode(), depth + 1);
            });
        }
        // Sequences must carry the default sequence tag, and every element is checked one level
        // deeper.
        if (node instanceof SequenceNode sequence && Tag.SEQ.equals(node.getTag())) {
            return sequence.getValue().stream().allMatch(child -> isPlain(child, depth + 1));
        }
        // Scalars pass only with the str, int, float, bool or null tag; any other tag, such as
        // binary or a custom one, fails.
        return node instanceof ScalarNode && Set.of(Tag.STR, Tag.INT, Tag.FLOAT, Tag.BOOL, Tag.NULL).contains(node.getTag());
    }
}
