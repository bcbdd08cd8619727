/*
 * Drives MainActivity under Robolectric against the application object the test run creates, then
 * reads and taps the dashboard by walking the view tree. Each action ends in await, which idles
 * the main looper and polls until app.state().busy() turns false, so a test always reads settled
 * state. launch must come before screen, tap or submit, since they all go through activity.
 * restart reruns the application's onCreate over the files already on disk, so a following launch
 * sees whatever a test wrote or deleted there.
 */
package com.rentatix.mywall;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs MainActivity over the app as Android starts it, and reads and taps what it shows. */
abstract class Dashboard {
    /**
     * Two hysteria2 nodes on loopback, plus a rule whose target names the second node exactly;
     * subclasses serve it as a subscription body and edit it by plain string replacement.
     */
    static final String NODES = "proxies:\n"
            + "  - {name: 香港 01, type: hysteria2, server: 127.0.0.1, port: 8443, password: secret}\n"
            + "  - {name: 日本 02, type: hysteria2, server: 127.0.0.1, port: 8444, password: secret}\n"
            + "rules:\n  - DOMAIN-SUFFIX,example.com,日本 02\n";

    /**
     * The one application of this test run; await polls its state(), and its no-backup directory
     * holds the files restart reads back.
     */
    final MyWallApp app = (MyWallApp) RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts the app again over the same files, as after the process was killed. */
    void restart() {
        app.onCreate();
    }

    void launch() {
        if (controller != null) {
            // A second launch in one test first takes the old activity through pause, stop and
            // destroy, so only the new one stays live.
            controller.pause().stop().destroy();
        }
        // setup() takes the activity from create through resume to visible, so its views are
        // inflated and attached before anything is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Whatever work the start set the app busy with is waited out before a test looks at the
        // screen.
        await(() -> !app.state().busy());
    }

    /**
     * Checks the condition every 20 ms for up to 60 seconds and throws AssertionError on timeout
     * or interrupt; a condition that already holds returns after a single idle.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        // Idling before the first check runs main-thread callbacks already queued, so the
        // condition sees their effects.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the dashboard's button and waits for the app's work to finish. */
    void tap(String label) {
        // The label must match the whole button text; with no visible match find gives null and
        // performClick then throws NullPointerException.
        find(activity.getWindow().getDecorView(), Button.class,
                button -> button.getText().toString().equals(label)).performClick();
        await(() -> !app.state().busy());
    }

    /** Opens the editor from the given button, types link and taps "导入". */
    void submit(String opener, String link) {
        tap(opener);
        // tap(opener) must have shown this dialog, as the latest one Robolectric recorded; the
        // first EditText in it takes the link.
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        find(editor.getWindow().getDecorView(), EditText.class, field -> true).setText(link);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !app.state().busy());
    }

    /** The latest message dialog's title and message. */
    static List<String> message() {
        ShadowAlertDialog dialog = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // String.valueOf turns a missing title or message into the text "null" instead of
        // throwing.
        return List.of(String.valueOf(dialog.getTitle()), String.valueOf(dialog.getMessage()));
    }

    /** Each line of each visible text on the dashboard. */
    List<String> screen() {
        List<String> texts = new ArrayList<>();
        // The predicate records every TextView and always answers false, so find visits the whole
        // visible tree; buttons and edit fields are TextViews too, so their texts are included.
        find(activity.getWindow().getDecorView(), TextView.class, text -> {
            // An empty text splits into one empty entry, which is why MyWallStart filters empties.
            texts.addAll(List.of(text.getText().toString().split("\n")));
            return false;
        });
        return texts;
    }

    /**
     * Depth first, parent before children, so an outer match wins; a view that is not VISIBLE is
     * skipped together with all its children.
     */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
