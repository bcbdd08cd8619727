/*
 * Runs the device-wide VPN tunnel as a foreground service. onStartCommand reacts to CONNECT and
 * DISCONNECT intents, creates a Session holding the profile and its core, and hands it to the
 * single-threaded lifecycle executor. That thread configures the core, establishes the interface
 * and probes DNS through it, and only then is CONNECTED reported on the main thread. While
 * connected, the checks pool periodically probes node reachability and subscription availability
 * over the physical network, and on failure asks the main thread to stop. Stops set the volatile
 * stopping flag, cancel the checks and release the descriptor and core on the lifecycle thread,
 * and stopIfCurrent ignores results from a session that is no longer current.
 */
package com.rentatix.mywall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class MyWallVpnService extends VpnService {
    /**
     * Intent actions handled by onStartCommand; DISCONNECT is also the action behind the
     * notification's stop button.
     */
    static final String CONNECT = "com.rentatix.mywall.CONNECT";
    static final String DISCONNECT = "com.rentatix.mywall.DISCONNECT";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "vpn";

    static final String IPV4 = "172.19.0.1";
    static final String DNS4 = "172.19.0.2";
    static final String IPV6 = "fdfe:dcba:9876::1";
    static final String DNS6 = "fdfe:dcba:9876::2";
    static final int MTU = 1500;

    /**
     * Changes the app can see, such as reportVpn, notifications, foreground state and stopSelf,
     * are posted here so that they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs start and release tasks in submission order, so a release queued by
     * stopSession runs after any startSession already queued or running.
     */
    private final ScheduledExecutorService lifecycle =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Two threads let the node check and the subscription check run at the same time.
     */
    private final ScheduledExecutorService checks = Executors.newScheduledThreadPool(2);
    private MyWallApp app;
    /**
     * Written on the main thread and read from the lifecycle and check threads, hence volatile.
     */
    private volatile Session session;
    /**
     * Set once teardown begins and never cleared, so this service instance will not start another
     * session. Worker steps check it between blocking operations so that they can end early.
     */
    private volatile boolean stopping;
    /**
     * Only touched on the main thread; it tells the stop path whether stopForeground is still
     * needed.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (MyWallApp) getApplication();
        // The channel must exist before notification() posts to CHANNEL.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "VPN 连接", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which only the final branch handles: it stops the
        // service when it is idle.
        String action = intent == null ? null : intent.getAction();
        if (DISCONNECT.equals(action)) {
            stopSession(null);
        } else if (CONNECT.equals(action) && session == null && !stopping) {
            // The app state must already be CONNECTING; otherwise the service stops without
            // changing any state.
            if (app.state().status() != MyWallApp.Status.CONNECTING) {
                stopSelf();
                return START_NOT_STICKY;
            }
            Subscription.Profile profile = app.state().profile();
            if (profile == null) {
                stopSession("VPN 配置无法使用，请重新导入订阅。");
                return START_NOT_STICKY;
            }
            try {
                Notification notice = notification("正在建立系统 VPN 隧道");
                // From API 34 the foreground type is passed through ForegroundStarter; earlier
                // releases use the untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ForegroundStarter.startForeground(this, NOTIFICATION_ID, notice,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                } else {
                    startForeground(NOTIFICATION_ID, notice);
                }
                // Recorded so that stopSession knows to call stopForeground.
                foreground = true;
                Session created = new Session(this, profile);
                // The session is published before the asynchronous start, so a DISCONNECT arriving
                // in the meantime finds it and releases it.
                session = created;
                lifecycle.execute(() -> startSession(created));
            } catch (RuntimeException error) {
                stopSession("无法启动系统 VPN，请检查系统授权后重试。");
            }
        } else if (session == null && !stopping) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the lifecycle thread. The stopping checks between slow steps let a stop that arrived
     * in the meantime skip the remaining work, and the release queued behind this task cleans up
     * whatever was already created.
     */
    private void startSession(Session target) {
        try {
            if (stopping) {
                return;
            }
            // Without a non-VPN internet network the core could not reach its nodes, so the
            // attempt ends here.
            if (physicalNetwork() == null) {
                main.post(() -> stopIfCurrent(target, "暂无可用网络，请检查 Wi-Fi 或移动数据。"));
                return;
            }
            target.core.configure(target.profile);
            if (stopping) {
                return;
            }
            // Routes for both families send all traffic into the interface. establish() returns
            // null when VPN permission is missing, which is handled just below.
            target.descriptor = new VpnService.Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(MTU)
                    .addAddress(IPV4, 30)
                    .addAddress(IPV6, 126)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer(DNS4)
                    .addDnsServer(DNS6)
                    .setConfigureIntent(PendingIntent.getActivity(
                            this, 0, new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_IMMUTABLE))
                    .establish();
            if (target.descriptor == null) {
                main.post(() -> stopIfCurrent(target, "Android 未能建立 VPN 接口，请检查系统授权。"));
                return;
            }
            if (stopping) {
                return;
            }
            // this::protect is passed so that the core can keep its own upstream sockets out of
            // the routes set above.
            target.core.start(target.descriptor, this::protect);
            // The tunnel counts as connected only after a DNS query sent to DNS4 gets a valid
            // answer back through the interface.
            if (!awaitTunnelDns()) {
                if (!stopping) {
                    main.post(() -> stopIfCurrent(
                            target, "VPN 隧道未能处理 DNS 请求，请重新连接。"));
                }
                return;
            }
            // The switch to CONNECTED is dropped if the session was replaced or a stop began while
            // the probe ran.
            main.post(() -> {
                if (session != target || stopping) {
                    return;
                }
                app.reportVpn(MyWallApp.Status.CONNECTED, null);
                getSystemService(NotificationManager.class).notify(
                        NOTIFICATION_ID, notification("正在使用 Clash 订阅的分流规则"));
                // Node checks start 3 s after connecting and run again 12 s after each run
                // finishes.
                target.nodes = checks.scheduleWithFixedDelay(
                        () -> checkNodes(target), 3, 12, TimeUnit.SECONDS);
                // A profile with usage and a positive resetEpoch is rechecked every 12 s; any
                // other profile every 60 s. The initial delay equals the interval.
                long subscriptionInterval = target.profile.usage() != null
                        && target.profile.usage().resetEpoch() > 0 ? 12 : 60;
                target.subscription = checks.scheduleWithFixedDelay(
                        () -> checkSubscription(target), subscriptionInterval,
                        subscriptionInterval, TimeUnit.SECONDS);
            });
        } catch (Exception | LinkageError error) {
            String message = error instanceof Subscription.Failure
                    ? error.getMessage() : "VPN 内核启动失败，请检查订阅和设备后重试。";
            main.post(() -> stopIfCurrent(target, message));
        }
    }

    /**
     * Sends the fixed query to DNS4 up to five times, waiting 650 ms each time, so the probe gives
     * up after about 3.25 s unless stopping ends it sooner. The socket is not protected, so it
     * travels through the tunnel.
     */
    private boolean awaitTunnelDns() throws IOException {
        byte[] query = {
                0x4d, 0x57, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x09, 'l', 'o', 'c', 'a', 'l',
                'h', 'o', 's', 't', 0x00, 0x00, 0x01, 0x00, 0x01
        };
        byte[] reply = new byte[512];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(DNS4), 53);
            socket.setSoTimeout(650);
            DatagramPacket queryPacket = new DatagramPacket(query, query.length);
            DatagramPacket replyPacket = new DatagramPacket(reply, reply.length);
            for (int attempt = 0; attempt < 5 && !stopping; attempt++) {
                socket.send(queryPacket);
                // Reset before each receive because receive shrinks the packet length to the size
                // of the previous reply.
                replyPacket.setLength(reply.length);
                try {
                    socket.receive(replyPacket);
                    // A reply is accepted only if it has at least a 12-byte header, an ID matching
                    // the query's first two bytes, the response bit set, a zero response code and
                    // at least one answer. Otherwise the query is sent again.
                    int answers = (reply[6] & 0xff) << 8 | reply[7] & 0xff;
                    if (replyPacket.getLength() >= 12
                            && reply[0] == query[0] && reply[1] == query[1]
                            && (reply[2] & 0x80) != 0 && (reply[3] & 0x0f) == 0
                            && answers > 0) {
                        return true;
                    }
                } catch (SocketTimeoutException ignored) {
                    // No reply yet; send the query again.
                }
            }
            return false;
        }
    }

    /**
     * Runs on the check pool. Losing the physical network resets the counter rather than counting
     * a failure, so offline periods do not disconnect the tunnel.
     */
    private void checkNodes(Session target) {
        if (physicalNetwork() == null) {
            target.consecutiveFailures = 0;
            return;
        }
        try {
            // The counter grows with each unreachable result and resets on success. Two failures
            // in a row, for example at 3 s and again about 12 s later, stop the session.
            target.consecutiveFailures = target.core.nodeReachable(target.profile.nodeNames())
                    ? 0 : target.consecutiveFailures + 1;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        if (target.consecutiveFailures >= 2) {
            main.post(() -> stopIfCurrent(
                    target, "订阅节点无法转发。VPN 已自动断开，请更新订阅后重试。"));
        }
    }

    /**
     * Skipped while offline. Connections open on the physical network with NO_PROXY, so the
     * availability request bypasses the tunnel it is checking.
     */
    private void checkSubscription(Session target) {
        Network physical = physicalNetwork();
        if (physical == null) {
            return;
        }
        Subscription.Problem problem = Subscription.checkAvailability(
                target.profile.address(),
                url -> (HttpsURLConnection) physical.openConnection(url, Proxy.NO_PROXY));
        if (problem != null) {
            // EXPIRED gets its own disconnect message; other problems use their built-in message.
            String message = problem == Subscription.Problem.EXPIRED
                    ? "订阅链接已失效。VPN 已断开，请更换订阅链接。" : problem.message;
            main.post(() -> stopIfCurrent(target, message));
        }
    }

    /**
     * The active network is used if it is a non-VPN internet network. Otherwise the scan returns
     * the first validated physical network, or failing that the first unvalidated one, or null.
     */
    private Network physicalNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        if (active != null && isPhysical(manager.getNetworkCapabilities(active))) {
            return active;
        }
        Network fallback = null;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (!isPhysical(capabilities)) {
                continue;
            }
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return network;
            }
            if (fallback == null) {
                fallback = network;
            }
        }
        return fallback;
    }

    /**
     * NOT_VPN excludes this tunnel and any other VPN. Null capabilities, meaning the network is
     * gone, count as not physical.
     */
    private static boolean isPhysical(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    /**
     * Stop requests from workers of a replaced session are dropped here.
     */
    private void stopIfCurrent(Session target, String message) {
        if (session == target) {
            stopSession(message);
        }
    }

    /**
     * Only the first call acts; later calls and their messages are ignored. It reports
     * DISCONNECTING, cancels the checks and releases resources on the lifecycle thread. Then, back
     * on main, it leaves the foreground, reports DISCONNECTED with the message and stops the
     * service.
     */
    private void stopSession(String message) {
        if (stopping) {
            return;
        }
        stopping = true;
        Session current = session;
        // With no session and no message, as in a DISCONNECT while idle, the DISCONNECTING state
        // is skipped.
        if (message != null || current != null) {
            app.reportVpn(MyWallApp.Status.DISCONNECTING, null);
        }
        cancelChecks(current);
        lifecycle.execute(() -> {
            release(current);
            main.post(() -> {
                if (foreground) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    foreground = false;
                }
                // DISCONNECTED carries the message that started the stop, and it is only reported
                // when a session existed or the state is not already DISCONNECTED.
                if (current != null
                        || app.state().status() != MyWallApp.Status.DISCONNECTED) {
                    app.reportVpn(MyWallApp.Status.DISCONNECTED, message);
                }
                stopSelf();
            });
        });
    }

    /**
     * cancel(true) interrupts a check that is running, and checkNodes then exits without posting a
     * stop.
     */
    private static void cancelChecks(Session target) {
        if (target != null) {
            if (target.nodes != null) {
                target.nodes.cancel(true);
            }
            if (target.subscription != null) {
                target.subscription.cancel(true);
            }
        }
    }

    /**
     * Closing the descriptor ends the VPN interface before the core stops. Failures from either
     * call are ignored so that teardown carries on.
     */
    private static void release(Session target) {
        if (target != null) {
            if (target.descriptor != null) {
                try {
                    target.descriptor.close();
                } catch (IOException ignored) {
                }
            }
            try {
                target.core.stop();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    @Override
    public void onRevoke() {
        // Posted to main, so that it goes through the same stopSession path as every other stop.
        main.post(() -> stopSession("系统已关闭 VPN。"));
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed without an earlier stop, the same release still runs, but
        // the foreground and stopSelf steps are left out.
        if (!stopping) {
            stopping = true;
            Session current = session;
            cancelChecks(current);
            lifecycle.execute(() -> {
                release(current);
                main.post(() -> {
                    if (app.state().status() != MyWallApp.Status.DISCONNECTED) {
                        app.reportVpn(MyWallApp.Status.DISCONNECTED, null);
                    }
                });
            });
        }
        // shutdownNow interrupts running checks, while shutdown still lets already queued
        // lifecycle tasks finish, including the release queued above.
        checks.shutdownNow();
        lifecycle.shutdown();
        super.onDestroy();
    }

    /**
     * Tapping the notification opens MainActivity, and its action sends DISCONNECT back to this
     * service; both PendingIntents are immutable.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(
                this, 1, new Intent(this, MyWallVpnService.class).setAction(DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "断开 VPN", stop).build())
                .build();
    }

    /**
     * Per-connection state. profile and core are fixed at creation; descriptor, the two futures
     * and the failure counter are filled in by startSession and the checks, and read by release
     * and cancelChecks.
     */
    private static final class Session {
        final Subscription.Profile profile;
        final MihomoCore core;
        ParcelFileDescriptor descriptor;
        ScheduledFuture<?> nodes;
        ScheduledFuture<?> subscription;
        /**
         * Written only by the node-check task, and the fixed-delay schedule keeps its runs from
         * overlapping.
         */
        int consecutiveFailures;

        Session(MyWallVpnService service, Subscription.Profile profile) {
            this.profile = profile;
            this.core = new MihomoCore(service);
        }
    }
}
