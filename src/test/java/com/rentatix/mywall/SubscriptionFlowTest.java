/*
 * Runs import, refresh, link replacement and device binding through the dashboard against a local
 * subscription server. serve starts a new server for each test, puts NODES under alpha and
 * launches the dashboard. The server's usage, revoke, limitDevices and unbindDevices calls change
 * its answers between taps, and the assertions read the screen, the latest dialog, app.state() and
 * the files on disk.
 */
package com.rentatix.mywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SubscriptionServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionFlowTest extends Dashboard {
    private SubscriptionServer server;

    @Before
    public void serve() throws Exception {
        server = SubscriptionServer.start();
        server.put("alpha", NODES);
        launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void importThroughEditorShowsSubscription() throws Exception {
        // 1L << 30 is 1 GiB, so the used amounts 1 and 2 add up to the "已用 3 GB / 10 GB" checked
        // below, with 10L << 30 as the total; 4102444800 is the epoch second later shown as the
        // expiry.
        server.usage("alpha", 1L << 30, 2L << 30, 10L << 30, 4102444800L, null);
        tap("添加订阅");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        Button confirm = editor.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText field = find(editor.getWindow().getDecorView(), EditText.class, any -> true);
        // Confirm stays disabled while the field is empty or holds only blanks.
        assertFalse(confirm.isEnabled());
        field.setText("   ");
        assertFalse(confirm.isEnabled());
        // Any non-blank text enables confirm, even a link that is then refused with
        // Problem.ADDRESS.
        field.setText("http://127.0.0.1/sub/alpha");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        await(() -> !app.state().busy());
        // A refused link keeps the editor open and shows the problem's message inside it, so the
        // same field can be corrected in place.
        assertTrue(editor.isShowing());
        assertNotNull(find(editor.getWindow().getDecorView(), TextView.class,
                text -> text.getText().toString().equals(Subscription.Problem.ADDRESS.message)));

        field.setText(server.url("alpha"));
        confirm.performClick();
        await(() -> !app.state().busy());
        assertFalse(editor.isShowing());
        List<String> screen = screen();
        // screen.toString() as the assertion message prints every line on failure; the expected
        // date uses the system zone, so the check holds on any host time zone.
        assertTrue(screen.toString(), screen.containsAll(List.of("香港 01", "设备编号 #1",
                "到期时间：" + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                        .withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(4102444800L)),
                "已用 3 GB / 10 GB", "连接 VPN", "更新订阅", "更换链接")));
        // Only the prefix is fixed; the rest of the node-count line is not checked.
        assertTrue(screen.stream().anyMatch(line -> line.startsWith("2 个节点 · ")));
        // The profile in memory must equal what ProfileStore reads back, proving the import was
        // saved.
        assertEquals(app.state().profile(), new ProfileStore(app).load());
    }

    @Test
    public void refreshPicksUpChangesAndKeepsProfileOnFailure() {
        submit("添加订阅", server.url("alpha"));
        // NODES holds exactly one "rules:", so the third node lands at the end of the proxies
        // list.
        server.put("alpha", NODES.replace("rules:", "  - {name: 美国 03, type: hysteria2,"
                + " server: 127.0.0.1, port: 8445, password: secret}\nrules:"));
        tap("更新订阅");
        assertTrue(screen().stream().anyMatch(line -> line.startsWith("3 个节点 · ")));

        server.revoke("alpha");
        tap("更新订阅");
        // After revoke the refresh fails with EXPIRED, yet the three-node profile from the first
        // refresh is kept.
        assertEquals(List.of("MyWall", Subscription.Problem.EXPIRED.message), message());
        assertEquals(3, app.state().profile().nodeNames().size());
    }

    @Test
    public void replaceLinkImportsAnotherSubscription() {
        submit("添加订阅", server.url("alpha"));
        server.put("beta", "proxies:\n  - {name: 新加坡, type: hysteria2, server: h.example,"
                + " port: 443, password: p}\n");
        submit("更换链接", server.url("beta"));
        assertTrue(screen().contains("新加坡"));
        assertEquals(URI.create(server.url("beta")), app.state().profile().address());
    }

    @Test
    public void secondInstallOverDeviceLimitGetsTitledDialog() throws Exception {
        server.limitDevices("alpha", 1);
        submit("添加订阅", server.url("alpha"));
        // The identifier the first install reports for alpha, kept for comparison after the
        // reinstall.
        String first = new SubscriptionDevice(app).identifier(URI.create(server.url("alpha")));

        // A second install: another no-backup directory, so another device key.
        for (String name : new String[]{"profile.json", "subscription-device"}) {
            // delete gives false for a missing file, so this also proves the first import wrote
            // both files.
            assertTrue(new File(app.getNoBackupFilesDir(), name).delete());
        }
        // With both files gone, restart and launch behave as a fresh install holding a new device
        // key.
        restart();
        launch();
        submit("添加订阅", server.url("alpha"));
        // Unlike the other failures, this one carries its own dialog title, and the message states
        // the limit of 1.
        assertEquals(List.of("订阅设备名额已满", "此订阅最多绑定 1 台设备，名额已满。请联系管理员解绑旧设备后重试。"),
                message());
        assertNotEquals(first, new SubscriptionDevice(app).identifier(URI.create(server.url("alpha"))));
        // The refused import leaves no profile behind.
        assertNull(app.state().profile());
    }

    @Test
    public void unboundDeviceIsToldOnRefresh() {
        submit("添加订阅", server.url("alpha"));
        // Unbinding leaves the saved profile alone; only the next refresh reports
        // DEVICE_NOT_BOUND.
        server.unbindDevices("alpha");
        tap("更新订阅");
        assertEquals(List.of("MyWall", Subscription.Problem.DEVICE_NOT_BOUND.message), message());
    }

    @Test
    public void deviceIdentifierIsOnePerOrigin() throws Exception {
        SubscriptionDevice device = new SubscriptionDevice(app);
        // Host case, the explicit default port 443, the path and the query all leave the
        // identifier unchanged; only another host or port changes it.
        String id = device.identifier(URI.create("https://Sub.example/a?token=1"));
        assertTrue(id.matches("[0-9a-f]{64}"));
        // A new SubscriptionDevice over the same files gives the same identifier, so it does not
        // depend on the instance.
        assertEquals(id, new SubscriptionDevice(app).identifier(URI.create("https://sub.example:443/b")));
        assertNotEquals(id, device.identifier(URI.create("https://other.example/a")));
        assertNotEquals(id, device.identifier(URI.create("https://sub.example:8443/a")));
    }
}
