/*
 * Plain JUnit tests, without Robolectric, of Subscription's static parts: which Clash YAML
 * makeProfile accepts, how redirects are checked, which failures allow a cached profile, how usage
 * and expiry headers parse, and the download size cap. problem runs makeProfile on a body, expects
 * a Failure and returns its Problem, so each case reads as one assertion.
 */
package com.rentatix.mywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

import stubs.SubscriptionServer;

public class SubscriptionTest {
    private static final URI ADDRESS = URI.create("https://sub.example/clash");
    /**
     * A minimal node in flow style; cases derive variants from it with String.replace, so its text
     * must keep the substrings they replace.
     */
    private static final String NODE = "{name: a, type: hysteria2, server: h.example, port: 443, password: p}";

    private static Subscription.Problem problem(String content) {
        // Fails the test when makeProfile returns normally instead of throwing.
        return assertThrows(Subscription.Failure.class,
                () -> Subscription.makeProfile(content, ADDRESS)).problem;
    }

    @Test
    public void nodesOtherThanPlainHysteria2AreRefused() {
        // An ss node, an unknown plugin key, a port written as a string and a proxy-groups section
        // are all refused as UNSUPPORTED.
        assertEquals(Subscription.Problem.UNSUPPORTED, problem("proxies:\n  - {name: a, type: ss, server: h, port: 1}\n"));
        assertEquals(Subscription.Problem.UNSUPPORTED, problem("proxies:\n  - " + NODE.replace("}", ", plugin: x}") + "\n"));
        assertEquals(Subscription.Problem.UNSUPPORTED, problem("proxies:\n  - " + NODE.replace("443", "'443'") + "\n"));
        assertEquals(Subscription.Problem.UNSUPPORTED, problem("proxies:\n  - " + NODE + "\nproxy-groups: []\n"));
        // An anchor with an alias, a duplicated node, an empty proxies list and overly deep
        // nesting are refused as FORMAT instead.
        assertEquals(Subscription.Problem.FORMAT, problem("proxies:\n  - &n " + NODE + "\n  - *n\n"));
        assertEquals(Subscription.Problem.FORMAT, problem("proxies:\n  - " + NODE + "\n  - " + NODE + "\n"));
        assertEquals(Subscription.Problem.FORMAT, problem("proxies: []\n"));
        assertEquals(Subscription.Problem.FORMAT, problem("proxies:\n  - " + NODE.replace("}", ", alpn: "
                + "[".repeat(9) + "h3" + "]".repeat(9) + "}") + "\n"));
    }

    @Test
    public void nestingBelowTwelveLevelsIsKept() throws Exception {
        // Counting the root mapping, the proxies list and the node mapping, eight brackets nest 11
        // deep and pass; the nine in the test above reach 12 and give FORMAT.
        Subscription.makeProfile("proxies:\n  - " + NODE.replace("}", ", alpn: "
                + "[".repeat(8) + "h3" + "]".repeat(8) + "}") + "\n", ADDRESS);
    }

    @Test
    public void rulesFallBackToFirstNodeAndTargetOnlyKnownPolicies() throws Exception {
        String nodes = "proxies:\n  - " + NODE + "\n  - " + NODE.replace("name: a", "name: b") + "\n";
        // Nodes a and b; the single rule targets b.
        Subscription.Profile profile = Subscription.makeProfile(nodes + "rules:\n  - DOMAIN,x.example,b\n", ADDRESS);
        // The generated configuration is parsed back as YAML to check the rules and mode it holds.
        Map<?, ?> configuration = (Map<?, ?>) new Load(LoadSettings.builder().build())
                .loadFromString(profile.configuration());
        // The given rule is kept and MATCH,a is added, so unmatched traffic falls back to the
        // first node.
        assertEquals(List.of("DOMAIN,x.example,b", "MATCH,a"), configuration.get("rules"));
        assertEquals(List.of("a", "b"), profile.nodeNames());
        assertEquals("rule", configuration.get("mode"));
        // A target that is not a node name, a GEOIP rule even though it targets node a, and an
        // empty target are UNSUPPORTED; rules given as a scalar is FORMAT.
        assertEquals(Subscription.Problem.UNSUPPORTED, problem(nodes + "rules:\n  - MATCH,PASS\n"));
        assertEquals(Subscription.Problem.UNSUPPORTED, problem(nodes + "rules:\n  - GEOIP,CN,a\n"));
        assertEquals(Subscription.Problem.UNSUPPORTED, problem(nodes + "rules:\n  - DOMAIN,x.example,\n"));
        assertEquals(Subscription.Problem.FORMAT, problem(nodes + "rules: DOMAIN\n"));
    }

    @Test
    public void redirectsKeepHostAndPort() throws Exception {
        URI current = URI.create("https://sub.example/a/b");
        // A relative location resolves against the current URI, so a/b with "c" gives a/c, not
        // against ADDRESS.
        assertEquals(URI.create("https://sub.example/a/c"), Subscription.redirect(ADDRESS, current, "c", 302));
        // Different host case and the explicit default port are accepted, and the location is
        // returned as written.
        assertEquals(URI.create("https://SUB.example:443/d"),
                Subscription.redirect(ADDRESS, current, "https://SUB.example:443/d", 301));
        // Another port, another host, a switch to http and a missing location all fail alike, with
        // the status code in the message.
        for (String location : new String[]{"https://sub.example:8443/", "https://other.example/",
                "http://sub.example/", null}) {
            Subscription.Failure failure = assertThrows(Subscription.Failure.class,
                    () -> Subscription.redirect(ADDRESS, current, location, 307));
            assertEquals(Subscription.Problem.RESPONSE, failure.problem);
            assertEquals("订阅服务器返回 HTTP 307，请检查链接或令牌。", failure.getMessage());
        }
    }

    @Test
    public void onlyServerAndNetworkFailuresAllowTheCache() {
        // 503 and 429 responses and connection or EOF errors allow the cache; a 400, any EXPIRED
        // problem whatever its status, and a plain IOException do not.
        assertTrue(Subscription.canUseCache(new Subscription.Failure(Subscription.Problem.RESPONSE, 503)));
        assertTrue(Subscription.canUseCache(new Subscription.Failure(Subscription.Problem.RESPONSE, 429)));
        assertTrue(Subscription.canUseCache(new ConnectException()));
        assertTrue(Subscription.canUseCache(new EOFException()));
        assertFalse(Subscription.canUseCache(new Subscription.Failure(Subscription.Problem.RESPONSE, 400)));
        assertFalse(Subscription.canUseCache(new Subscription.Failure(Subscription.Problem.EXPIRED, 503)));
        assertFalse(Subscription.canUseCache(new IOException()));
    }

    @Test
    public void usageAndExpiryHeaders() {
        // A reset time one day ahead, in epoch seconds.
        long future = System.currentTimeMillis() / 1000 + 86_400;
        // "Upload" matches case-insensitively and the later upload=-5 does not replace 1024;
        // expire does not feed the fourth field, which comes from the second argument.
        Subscription.Usage usage = Subscription.parseUsage(
                "Upload=1024; download=512; total=1536; upload=-5; expire=9", String.valueOf(future));
        assertEquals(new Subscription.Usage(1024, 512, 1536, future), usage);
        // 1024 + 512 reaches the total of 1536, so connecting is blocked and the use is 100
        // percent.
        assertTrue(usage.blocksConnection());
        assertEquals(100, usage.percent());
        // Reset epochs 0 and 1 do not block at full use, and neither does use below the total.
        assertFalse(new Subscription.Usage(1024, 512, 1536, 0).blocksConnection());
        assertFalse(new Subscription.Usage(1024, 512, 1536, 1).blocksConnection());
        assertFalse(new Subscription.Usage(1024, 0, 1536, future).blocksConnection());
        // 1536 bytes read as 1.5 KB, the total rounds to 0 GB, and the comma replacement covers
        // locales that write a decimal comma.
        assertEquals("本期已用 1.5 KB / 0 GB", usage.displayText().replace(',', '.'));
        // A total of 0 is shown as unlimited, and a reset time already past adds the new-period
        // notice.
        assertEquals("不限量 · 新流量周期已开始，请更新订阅查看用量。",
                new Subscription.Usage(1, 1, 0, 1).displayText());
        // Without download there is no usage; a non-numeric reset header gives resetEpoch 0.
        assertNull(Subscription.parseUsage("upload=1; total=5", null));
        assertEquals(0, Subscription.parseUsage("upload=1; download=1; total=5", "soon").resetEpoch());

        // Key case and spaces around "=" are ignored, expire=0 is skipped, and the first non-zero
        // value wins over later ones.
        assertEquals(Long.valueOf(1_700_000_000L),
                Subscription.parseExpiry("expire=0; EXPIRE = 1700000000; expire=1800000000"));
        // This large value gives null rather than an expiry.
        assertNull(Subscription.parseExpiry("expire=253402300800"));
        assertNull(Subscription.parseExpiry(null));
    }

    @Test
    public void downloadsOverTheCapAreRefused() throws Exception {
        SubscriptionServer server = SubscriptionServer.start();
        try {
            // A YAML comment of MAX_BYTES characters keeps the body valid while making it longer
            // than the cap, so size is the only failure.
            server.put("big", "proxies:\n  - " + NODE + "\n#" + "x".repeat(Subscription.MAX_BYTES));
            Subscription.Failure failure = assertThrows(Subscription.Failure.class, () -> Subscription.fetch(
                    URI.create(server.url("big")), Subscription.Mode.IMPORT, origin -> "device"));
            assertEquals(Subscription.Problem.SIZE, failure.problem);
        } finally {
            server.stop();
        }
    }
}
