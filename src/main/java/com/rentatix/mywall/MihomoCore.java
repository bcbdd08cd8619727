/*
 * Runs the mihomo native core: configure loads the library, writes the profile's configuration to
 * a no-backup directory for quickSetup and deletes it afterwards, start hands over the TUN
 * descriptor, nodeReachable probes proxy delay, and stop closes connections and the TUN. await
 * turns callback replies into blocking calls with a timeout, and stop does nothing until configure
 * has loaded the library.
 */
package com.rentatix.mywall;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import io.github.oviron.libmihomo.Clash;
import io.github.oviron.libmihomo.InvokeInterface;
import io.github.oviron.libmihomo.TunInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import org.json.JSONObject;

final class MihomoCore {
  private static final List<String> TEST_URLS = List.of(
      "https://www.cloudflare.com/cdn-cgi/trace",
      "https://www.apple.com/library/test/success.html");
  private final Context context;
  /**
   * Set only once load and assertReady both return, and cleared by stop.
   */
  private boolean loaded;

  MihomoCore(Context context) {
    this.context = context;
  }

  void configure(Subscription.Profile profile) throws Exception {
    Clash.INSTANCE.load(context.getApplicationInfo().nativeLibraryDir);
    Clash.INSTANCE.assertReady();
    loaded = true;
    File home = new File(context.getNoBackupFilesDir(), "mihomo");
    Files.createDirectories(home.toPath());
    File config = new File(home, "config.yaml");
    Files.write(config.toPath(), profile.configuration().getBytes(StandardCharsets.UTF_8));
    try {
      String params = new JSONObject()
          .put("home-dir", home.getAbsolutePath())
          .put("version", Build.VERSION.SDK_INT)
          .toString();
      // An empty reply means success; null or any other text is a FORMAT failure, and no reply
      // within 15 seconds throws, with the config file still removed by the finally block.
      String error = await(callback -> Clash.INSTANCE.quickSetup(params, "{}", callback), 15);
      if (error == null || !error.isEmpty()) {
        throw new Subscription.Failure(Subscription.Problem.FORMAT);
      }
    } finally {
      Files.deleteIfExists(config.toPath());
    }
  }

  void start(ParcelFileDescriptor tun, IntPredicate protect) throws Exception {
    // The core gets its own duplicate, so closing the caller's descriptor does not close the one
    // the core uses.
    int fd = ParcelFileDescriptor.dup(tun.getFileDescriptor()).detachFd();
    Clash.INSTANCE.startTUN(
        fd,
        new TunInterface() {
          @Override
          public void protect(int fd) {
            protect.test(fd);
          }

          @Override
          public String resolverProcess(
              int protocol, String source, String target, int uid) {
            return "";
          }
        },
        "mywall",
        "gvisor",
        "172.19.0.1/30,fdfe:dcba:9876::1/126",
        "172.19.0.2,fdfe:dcba:9876::2",
        MyWallVpnService.MTU);
  }

  /**
   * Tries every URL for a node before moving to the next node, and returns on the first delay of
   * zero or more. A reply without data reads as -1 and so fails, and an empty list returns false.
   */
  boolean nodeReachable(List<String> nodes) throws InterruptedException {
    for (String node : nodes) {
      for (String url : TEST_URLS) {
        try {
          JSONObject response =
              action(
                  "testDelay",
                  new JSONObject()
                      .put("proxy-name", node)
                      .put("test-url", url)
                      .put("timeout", 4000)
                      .toString(),
                  8);
          if (response.optInt("data", -1) >= 0) {
            return true;
          }
        } catch (InterruptedException exception) {
          // Interruption ends the whole loop, while any other error, such as an 8-second timeout,
          // only moves on to the next probe.
          throw exception;
        } catch (Exception ignored) {
          // Try the next test URL or node.
        }
      }
    }
    return false;
  }

  void stop() {
    if (!loaded) {
      return;
    }
    try {
      action("closeAllConnections", null, 2);
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    } catch (Exception ignored) {
      // The TUN interface is stopped below regardless.
    } finally {
      Clash.INSTANCE.stopTun();
      loaded = false;
    }
  }

  private JSONObject action(String method, String data, int seconds) throws Exception {
    String request = new JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("method", method)
        .put("data", data == null ? JSONObject.NULL : data)
        .toString();
    return new JSONObject(await(callback -> Clash.INSTANCE.invokeAction(request, callback), seconds));
  }

  /**
   * The first reply completes the future that get waits on; later replies are ignored.
   */
  private static String await(Consumer<InvokeInterface> operation, int seconds) throws Exception {
    CompletableFuture<String> result = new CompletableFuture<>();
    operation.accept(result::complete);
    return result.get(seconds, TimeUnit.SECONDS);
  }
}
