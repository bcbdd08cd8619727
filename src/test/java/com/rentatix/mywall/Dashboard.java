package com.rentatix.mywall;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs MainActivity over the app as Android starts it, and reads what the screen shows. */
abstract class Dashboard {
    final MyWallApp app = (MyWallApp) RuntimeEnvironment.getApplication();
    MainActivity activity;

    static ShadowAlertDialog shadowOf(android.app.AlertDialog dialog) {
        return Shadows.shadowOf(dialog);
    }

    /** Starts the app again over the same files, as after the process was killed. */
    void restart() {
        app.onCreate();
    }

    void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !app.state().busy());
    }

    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 40_000;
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

    List<String> screen() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView text) {
            texts.addAll(List.of(text.getText().toString().split("\n")));
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), texts);
            }
        }
    }

    Button button(String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    static Button find(View view, String label) {
        if (view instanceof Button button && button.getText().toString().equals(label)) {
            return button;
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                Button found = find(group.getChildAt(index), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
