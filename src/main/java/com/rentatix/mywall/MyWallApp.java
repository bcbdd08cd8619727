/*
 * Holds the app's single immutable State snapshot, which publish replaces whole and then announces
 * to every observer. Subscription loads run in order on one background thread and post their
 * results back to the main looper. Connecting takes two steps: requestConnection refreshes the
 * subscription and, unless the quota is used up, sets authorizing; completeAuthorization then
 * starts the VPN service with CONNECT. The service reports back through reportVpn, and
 * requestDisconnect sends DISCONNECT.
 */
package com.rentatix.mywall;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MyWallApp extends Application {
  enum Status { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

  /**
   * authorizing marks the wait for the VPN permission answer after a connect refresh, and
   * deviceLimit is set only by a load that failed with DEVICE_LIMIT.
   */
  record State(Subscription.Profile profile, Status status, boolean busy, boolean authorizing,
               String message, boolean deviceLimit) {
    boolean canEdit() {
      return status == Status.DISCONNECTED && !busy && !authorizing;
    }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService storageExecutor = Executors.newSingleThreadExecutor();
  private final Set<Runnable> observers = new LinkedHashSet<>();
  private ProfileStore store;
  private SubscriptionDevice device;
  /**
   * Starts busy, so canEdit stays false until onCreate has read the saved profile; it is volatile
   * so any thread reads the latest snapshot.
   */
  private volatile State state = new State(null, Status.DISCONNECTED, true, false, null, false);

  @Override
  public void onCreate() {
    super.onCreate();
    store = new ProfileStore(this);
    device = new SubscriptionDevice(this);
    storageExecutor.execute(() -> {
      try {
        Subscription.Profile loaded = store.load();
        main.post(() -> publish(loaded, Status.DISCONNECTED, false, false, null));
      } catch (Exception exception) {
        // An unreadable store still clears busy, leaving no profile and a message asking for a new
        // import.
        main.post(() -> publish(null, Status.DISCONNECTED, false, false, "保存的订阅无法读取，请重新导入。"));
      }
    });
  }

  State state() {
    return state;
  }

  void observe(Runnable observer) {
    observers.add(observer);
  }

  void removeObserver(Runnable observer) {
    observers.remove(observer);
  }

  void importSubscription(String value) {
    if (!state.canEdit()) {
      return;
    }
    loadSubscription(value, Subscription.Mode.IMPORT, false);
  }

  void refreshSubscription() {
    if (!state.canEdit() || state.profile() == null) {
      return;
    }
    loadSubscription(state.profile().address().toString(), Subscription.Mode.REFRESH, false);
  }

  void requestConnection() {
    if (!state.canEdit() || state.profile() == null) {
      return;
    }
    // Connecting refreshes the subscription first; some failures still allow
    // the previously loaded configuration to be used.
    loadSubscription(state.profile().address().toString(), Subscription.Mode.REFRESH, true);
  }

  /**
   * Publishing busy first makes canEdit false, so no second load starts before this one posts
   * back; previous is kept to restore on failure.
   */
  private void loadSubscription(String value, Subscription.Mode mode, boolean fallbackAvailable) {
    Subscription.Profile previous = state.profile();
    publish(previous, Status.DISCONNECTED, true, false, null);
    storageExecutor.execute(() -> {
      try {
        URI address = Subscription.parseAddress(value);
        Subscription.Profile loaded;
        try {
          loaded = Subscription.fetch(address, mode, device::identifier);
          store.save(loaded);
        } catch (Exception exception) {
          // When connecting, fall back to the saved profile for the same address
          // if the failure allows the cached configuration to be used.
          if (!fallbackAvailable || previous == null || !previous.address().equals(address)
              || !Subscription.canUseCache(exception)) {
            throw exception;
          }
          // Import and plain refresh pass no fallback, so any fetch or save failure goes to the
          // outer catch.
          loaded = previous;
        }
        // Quota is checked only when connecting. A profile whose usage blocks connection is
        // published with the quota message and authorizing false; otherwise authorizing true asks
        // the UI for VPN permission.
        boolean exhausted = fallbackAvailable
            && loaded.usage() != null
            && loaded.usage().blocksConnection();
        Subscription.Profile finalProfile = loaded;
        main.post(() -> {
          String message = exhausted
              ? Subscription.Problem.QUOTA_EXCEEDED.message
              : null;
          publish(finalProfile, Status.DISCONNECTED, false, fallbackAvailable && !exhausted, message);
        });
      } catch (Exception exception) {
        // A Failure shows its own message, a socket timeout shows the timeout text, and anything
        // else shows the NETWORK message, while the previous profile stays.
        String message = exception instanceof Subscription.Failure failure
            ? failure.getMessage()
            : exception instanceof SocketTimeoutException
                ? "订阅请求超时，请检查网络后重试。"
                : Subscription.Problem.NETWORK.message;
        boolean deviceLimit = exception instanceof Subscription.Failure failure
            && failure.problem == Subscription.Problem.DEVICE_LIMIT;
        main.post(() -> publish(previous, Status.DISCONNECTED, false, false, message, deviceLimit));
      }
    });
  }

  void completeAuthorization(boolean approved) {
    // Acts only in the authorizing window opened by a successful connect refresh.
    if (!state.authorizing()) {
      return;
    }
    if (!approved) {
      publish(state.profile(), Status.DISCONNECTED, false, false, "请允许添加系统 VPN 配置后重试。");
      return;
    }
    // CONNECTING is published before the service starts, and a start that throws reverts to
    // DISCONNECTED through reportVpn.
    publish(state.profile(), Status.CONNECTING, false, false, null);
    try {
      startForegroundService(
          new Intent(this, MyWallVpnService.class).setAction(MyWallVpnService.CONNECT));
    } catch (RuntimeException exception) {
      reportVpn(Status.DISCONNECTED, "无法启动系统 VPN，请重新连接。");
    }
  }

  void requestDisconnect() {
    if (state.status() != Status.CONNECTED && state.status() != Status.CONNECTING) {
      return;
    }
    publish(state.profile(), Status.DISCONNECTING, false, false, null);
    try {
      startService(new Intent(this, MyWallVpnService.class).setAction(MyWallVpnService.DISCONNECT));
    } catch (RuntimeException exception) {
      // Fall back to stopping the service directly.
      stopService(new Intent(this, MyWallVpnService.class));
    }
  }

  void clearMessage() {
    // The five-argument publish resets deviceLimit to false along with the message.
    publish(state.profile(), state.status(), state.busy(), state.authorizing(), null);
  }

  void reportVpn(Status status, String message) {
    // Clears busy and authorizing whatever the status.
    publish(state.profile(), status, false, false, message);
  }

  private void publish(
      Subscription.Profile profile,
      Status status,
      boolean busy,
      boolean authorizing,
      String message) {
    publish(profile, status, busy, authorizing, message, false);
  }

  private void publish(
      Subscription.Profile profile,
      Status status,
      boolean busy,
      boolean authorizing,
      String message,
      boolean deviceLimit) {
    state = new State(profile, status, busy, authorizing, message, deviceLimit);
    // Iterating a copy lets an observer add or remove observers while being notified.
    for (Runnable observer : Set.copyOf(observers)) {
      observer.run();
    }
  }
}
