/*
 * Runs connect and disconnect flows against a subscription whose one node points at a loopback
 * ServerSocket, with the app's VPN service driven by hand. goOnline gives the active network
 * INTERNET and makes VpnService.prepare return a consent intent, so connect always goes through
 * the consent screen. awaitStatus hands every recorded service start to a single MyWallVpnService
 * controller and polls the app's status. stop destroys a live service and waits for DISCONNECTED,
 * so no tunnel outlives its test.
 */
package com.rentatix.mywall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import stubs.SubscriptionServer;

@RunWith(RobolectricTestRunner.class)
public class VpnFlowTest extends Dashboard {
    private SubscriptionServer server;
    private ServerSocket node;
    private ServiceController<MyWallVpnService> service;
    /**
     * Counts startCommand calls so each gets a new start id, as Android gives.
     */
    private int startId;

    @Before
    public void goOnline() throws Exception {
        // Port 0 picks a free port on loopback; a listening socket lets TCP connects to the node
        // succeed without any accept.
        node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server = SubscriptionServer.start();
        server.put("alpha", "proxies:\n  - {name: 香港 01, type: hysteria2, server: 127.0.0.1, port: "
                + node.getLocalPort() + ", password: secret}\n");
        // Robolectric's default network lacks INTERNET; Android's has it.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // The shadow's copy of the capabilities must be set back on the manager for the app to see
        // INTERNET.
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(manager).setNetworkCapabilities(network, capabilities);
        // A non-null prepare result means consent is needed, so tapping connect starts this intent
        // for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        launch();
    }

    @After
    public void stop() throws IOException {
        server.stop();
        node.close();
        if (service != null) {
            service.destroy();
            await(() -> app.state().status() == MyWallApp.Status.DISCONNECTED);
        }
    }

    /** Taps "连接 VPN" and answers the VPN consent screen with result. */
    private void connect(int result) {
        tap("连接 VPN");
        // Answering through receiveResult delivers the result to the activity as onActivityResult
        // would.
        Intent consent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(consent, result, null);
    }

    private void importAndConnect() {
        submit("添加订阅", server.url("alpha"));
        connect(Activity.RESULT_OK);
        awaitStatus(MyWallApp.Status.CONNECTED);
    }

    /** Hands the recorded service intents to one service, as Android does. */
    private void awaitStatus(MyWallApp.Status status) {
        await(() -> {
            Intent intent;
            // Drains every recorded start; the first creates the service and later ones reuse it,
            // since Android keeps one instance.
            while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MyWallVpnService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // A service that stopped itself is destroyed and dropped, so the next start creates a
            // new one.
            if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Done only when the status matches and a service exists exactly when the status is
            // not DISCONNECTED.
            return app.state().status() == status
                    && (service == null) == (status == MyWallApp.Status.DISCONNECTED);
        });
    }

    /**
     * Sends a fixed query and gives true only when a reply arrives within 500 ms with the query's
     * first two bytes and reply[7] equal to 1; a timeout gives false and other IO errors
     * propagate.
     */
    private static boolean dnsAnswers() throws IOException {
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3, 'w', 'w', 'w', 0, 0, 1, 0, 1};
        byte[] reply = new byte[512];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName("172.19.0.2"), 53));
            socket.receive(new DatagramPacket(reply, reply.length));
            return reply[0] == 0x12 && reply[1] == 0x34 && reply[7] == 1;
        } catch (SocketTimeoutException silent) {
            return false;
        }
    }

    private Notification notification() {
        // The notification posted with id 1, or null when none is shown.
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void connectStartsTunnelThroughCore() throws Exception {
        submit("添加订阅", server.url("alpha"));
        connect(Activity.RESULT_OK);
        // The cancel label shows right after consent, before the status reaches CONNECTED.
        assertTrue(screen().contains("取消连接"));
        awaitStatus(MyWallApp.Status.CONNECTED);
        assertTrue(screen().containsAll(List.of("VPN 已连接", "断开 VPN")));
        assertEquals("断开 VPN", notification().actions[0].title);
        // Android 14+ refuses a foreground type that the manifest does not declare.
        int declared = app.getPackageManager().getServiceInfo(
                new ComponentName(app, MyWallVpnService.class), 0).getForegroundServiceType();
        int started = service.get().getForegroundServiceType();
        // Every type bit the service started with must also be declared in the manifest.
        assertEquals(started, started & declared);
        // The core reads config.yaml at setup, yet none is left once connected.
        assertFalse(new File(app.getNoBackupFilesDir(), "mihomo/config.yaml").exists());
        assertTrue(dnsAnswers());
        // Succeeds while the node's loopback socket still listens.
        assertTrue(new MihomoCore(app).nodeReachable(List.of("香港 01")));
        // Connecting asked for POST_NOTIFICATIONS; the relaunch below must not ask again.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        launch();
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedConsentStaysDisconnected() {
        submit("添加订阅", server.url("alpha"));
        connect(Activity.RESULT_CANCELED);
        // Index 1 is the message; the title is not checked here.
        assertEquals("请允许添加系统 VPN 配置后重试。", message().get(1));
        // After a denial no service start was recorded at all.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void disconnectFromButtonAndNotification() throws Exception {
        importAndConnect();
        tap("断开 VPN");
        awaitStatus(MyWallApp.Status.DISCONNECTED);
        assertTrue(screen().contains("VPN 未连接"));
        // No answer once disconnected, because stopping the tunnel closes the DNS sockets.
        assertFalse(dnsAnswers());

        connect(Activity.RESULT_OK);
        awaitStatus(MyWallApp.Status.CONNECTED);
        // The notification's first action disconnects just as the button does, and the
        // notification is gone afterwards.
        notification().actions[0].actionIntent.send();
        awaitStatus(MyWallApp.Status.DISCONNECTED);
        assertFalse(dnsAnswers());
        assertNull(notification());
    }

    @Test
    public void connectUsesSavedProfileWhileServerIsDown() {
        submit("添加订阅", server.url("alpha"));
        // The server is stopped after the import, so connecting must rely on the saved profile.
        server.stop();
        connect(Activity.RESULT_OK);
        awaitStatus(MyWallApp.Status.CONNECTED);
    }

    @Test
    public void usedUpQuotaRefusesToConnect() {
        // 6 + 4 uses up the total of 10 with a reset one day ahead, which blocks connecting before
        // any consent screen.
        server.usage("alpha", 6, 4, 10, 0, System.currentTimeMillis() / 1000 + 86_400);
        submit("添加订阅", server.url("alpha"));
        tap("连接 VPN");
        assertEquals(Subscription.Problem.QUOTA_EXCEEDED.message, message().get(1));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unreachableNodeDisconnects() throws Exception {
        importAndConnect();
        // Closing the listening socket makes connects to the node fail, so the running tunnel's
        // reachability check disconnects it.
        node.close();
        awaitStatus(MyWallApp.Status.DISCONNECTED);
        assertEquals("订阅节点无法转发。VPN 已自动断开，请更新订阅后重试。", message().get(1));
    }

    @Test
    public void revokedSubscriptionDisconnects() {
        // 1 + 1 of 10 leaves quota, so only the revocation can cause the disconnect below.
        server.usage("alpha", 1, 1, 10, 0, System.currentTimeMillis() / 1000 + 86_400);
        importAndConnect();
        server.revoke("alpha");
        awaitStatus(MyWallApp.Status.DISCONNECTED);
        assertEquals("订阅链接已失效。VPN 已断开，请更换订阅链接。", message().get(1));
    }

    @Test
    public void systemRevokingTheVpnDisconnects() {
        importAndConnect();
        // Called as the system would on taking the VPN away.
        service.get().onRevoke();
        awaitStatus(MyWallApp.Status.DISCONNECTED);
        assertEquals("系统已关闭 VPN。", message().get(1));
    }
}
