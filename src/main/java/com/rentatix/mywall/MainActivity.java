/*
 * Builds the whole dashboard in code once, then repaints it from one MyWallApp state snapshot in
 * render, which runs on start, on resume and whenever the app notifies the observer registered
 * between onStart and onStop. Button clicks only ask MyWallApp to connect, disconnect, refresh or
 * import; the views change only when the resulting state comes back through render. When the state
 * reports authorizing, render starts the system VPN consent flow, and the answer returns through
 * onActivityResult to completeAuthorization. The subscription editor and the message dialog are
 * held in fields that their dismiss listeners reset, so render never stacks a second copy of
 * either.
 */
package com.rentatix.mywall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {

    /**
     * Request code that onActivityResult matches to route the system VPN consent answer into
     * completeAuthorization.
     */
    private static final int VPN_PERMISSION = 100;
    private static final int NOTIFICATION_PERMISSION = 101;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Colours are packed ARGB ints; BORDER keeps a low alpha so the stroke blends over whatever
     * panel colour lies beneath it.
     */
    private static final int CANVAS = 0xFF071115;
    private static final int PANEL = 0xFF0D1D21;
    private static final int MINT = 0xFF8CF7C7;
    private static final int WHITE = 0xFFF6FBFA;
    private static final int MUTED = 0xFFA6BDBD;
    private static final int BORDER = 0x1AFFFFFF;

    /**
     * Held in one field so that removeObserver in onStop gets the same object that observe got in
     * onStart; each evaluation of a method reference creates a new object.
     */
    private final Runnable observer = this::render;

    private MyWallApp app;

    /**
     * Created by buildDashboard and only updated afterwards by render.
     */
    private Mark mark;
    private ProgressBar progress;
    private TextView title;
    private TextView detail;
    private Button primary;
    private TextView subscriptionName;
    private TextView subscriptionDetail;
    private TextView usageDetail;
    private ProgressBar usageProgress;
    private Button update;
    private Button edit;
    private LinearLayout connection;

    /**
     * Non-null only while the subscription editor is open; input and editorError belong to it and
     * are nulled by its dismiss listener.
     */
    private AlertDialog editor;
    private EditText input;
    private TextView editorError;
    /**
     * Non-null while a message dialog is on screen, which stops render from opening another one.
     */
    private AlertDialog messageDialog;

    /**
     * Set when Import is pressed and cleared by renderEditor once the state stops being busy, so
     * the editor can tell a finished import from any other re-render.
     */
    private boolean importing;
    /**
     * Gates the side effects in render (VPN consent, notification request, message dialog) to the
     * time the activity is in the foreground.
     */
    private boolean resumed;
    /**
     * True from launching the consent activity until its result arrives; saved in the instance
     * state so a recreated activity does not launch consent a second time.
     */
    private boolean permissionPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyWallApp) getApplication();
        permissionPending = savedInstanceState != null
                && savedInstanceState.getBoolean("vpnPermissionPending");
        buildDashboard();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rendering right after registering picks up any state change made while the activity was
        // stopped.
        app.observe(observer);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Rendered again because resumed is now true, which unlocks the dialog and permission
        // steps in render.
        render();
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call so a render during pausing starts no dialog or
        // consent flow.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        app.removeObserver(observer);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("vpnPermissionPending", permissionPending);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION) {
            // Cleared before completeAuthorization so any render that follows is no longer
            // blocked; only RESULT_OK counts as consent.
            permissionPending = false;
            app.completeAuthorization(resultCode == RESULT_OK);
        }
    }

    private void buildDashboard() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(CANVAS);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // From Android 15 the window is drawn edge to edge, so the scroll view pads itself by the
        // system bar and cutout insets and consumes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        scroll.setVerticalScrollBarEnabled(false);

        FrameLayout stage = new FrameLayout(this);
        scroll.addView(stage, new FrameLayout.LayoutParams(MATCH, WRAP));

        LinearLayout content = column();
        content.setPadding(dp(24), dp(18), dp(24), dp(28));
        stage.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Caps the content column at 568dp, centred by its gravity; for example a 1600px stage at
        // density 2 gives min(1600, 1136) = 1136px. The inequality check keeps requestLayout from
        // looping on every pass.
        stage.addOnLayoutChangeListener((view, left, top, right, bottom,
                                         oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(right - left, dp(568));
            if (width > 0 && content.getLayoutParams().width != width) {
                content.getLayoutParams().width = width;
                content.requestLayout();
            }
        });

        LinearLayout branding = row();
        Mark logo = new Mark(Mark.Kind.SHIELD);
        logo.setBackground(surface(0x208CF7C7, 12, 0));
        branding.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView brand = label(getString(R.string.app_name), 26, WHITE, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            brand.setAccessibilityHeading(true);
        }
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(WRAP, WRAP);
        brandParams.setMarginStart(dp(10));
        branding.addView(brand, brandParams);
        append(content, branding, 0);

        connection = column();
        connection.setGravity(Gravity.CENTER_HORIZONTAL);
        connection.setPadding(dp(20), dp(25), dp(20), dp(24));

        // The Mark fills a 152dp square and the spinner sits over its centre; render shows the
        // spinner only while connecting or disconnecting.
        FrameLayout hero = new FrameLayout(this);
        mark = new Mark(Mark.Kind.CONNECTION);
        hero.addView(mark, new FrameLayout.LayoutParams(MATCH, MATCH));
        progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(MINT));
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(progress, new FrameLayout.LayoutParams(dp(35), dp(35), Gravity.CENTER));
        connection.addView(hero, new LinearLayout.LayoutParams(dp(152), dp(152)));

        title = label("", 34, WHITE, true);
        title.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        append(connection, title, 16);

        detail = label("", 15, MUTED, false);
        detail.setGravity(Gravity.CENTER);
        append(connection, detail, 7);

        primary = button("", WHITE);
        primary.setMinHeight(dp(56));
        // Disconnected with no profile opens the editor, disconnected with a profile asks to
        // connect, and any other status asks to disconnect, so pressing it while connecting
        // cancels the attempt.
        primary.setOnClickListener(view -> {
            MyWallApp.State state = app.state();
            if (state.status() == MyWallApp.Status.DISCONNECTED) {
                if (state.profile() == null) {
                    showEditor();
                } else {
                    app.requestConnection();
                }
            } else {
                app.requestDisconnect();
            }
        });
        append(connection, primary, 22);
        append(content, connection, 24);

        TextView sectionName = label("订阅", 17, WHITE, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sectionName.setAccessibilityHeading(true);
        }
        append(content, sectionName, 24);

        LinearLayout subscription = column();
        subscription.setBackground(surface(PANEL, 19, BORDER));
        subscription.setPadding(dp(15), dp(15), dp(15), dp(5));

        LinearLayout identity = row();
        Mark link = new Mark(Mark.Kind.LINK);
        link.setBackground(surface(0x188CF7C7, 9, 0));
        identity.addView(link, new LinearLayout.LayoutParams(dp(36), dp(36)));

        LinearLayout identityText = column();
        subscriptionName = label("", 15, WHITE, true);
        subscriptionName.setMaxLines(2);
        subscriptionName.setEllipsize(TextUtils.TruncateAt.END);
        append(identityText, subscriptionName, 0);
        subscriptionDetail = label("", 13, MUTED, false);
        append(identityText, subscriptionDetail, 4);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP, 1);
        textParams.setMarginStart(dp(12));
        identity.addView(identityText, textParams);
        append(subscription, identity, 0);

        usageDetail = label("", 13, MUTED, false);
        append(subscription, usageDetail, 9);

        // Uses the default maximum of 100, against which render sets usage.percent().
        usageProgress = new ProgressBar(this,
                null, android.R.attr.progressBarStyleHorizontal);
        usageProgress.setProgressTintList(ColorStateList.valueOf(MINT));
        usageProgress.setContentDescription("订阅流量用量");
        append(subscription, usageProgress, 4);

        View rule = new View(this);
        rule.setBackgroundColor(BORDER);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(MATCH, dp(1));
        ruleParams.topMargin = dp(13);
        subscription.addView(rule, ruleParams);

        LinearLayout actions = row();
        // Decided once when the view is built: a font scale above 1.3 or a width under 360dp
        // stacks the two actions vertically.
        if (getResources().getConfiguration().fontScale > 1.3f
                || getResources().getConfiguration().screenWidthDp < 360) {
            actions.setOrientation(LinearLayout.VERTICAL);
        }
        update = button("更新订阅", MINT);
        update.setOnClickListener(view -> app.refreshSubscription());
        edit = button("", MINT);
        edit.setOnClickListener(view -> showEditor());
        // Stacked actions take the full width through append; side by side they get equal weight
        // and split the row in half.
        for (Button action : new Button[]{update, edit}) {
            action.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            action.setPadding(dp(6), dp(8), dp(6), dp(8));
            action.setBackground(ripple(PANEL, 9, 0));
            if (actions.getOrientation() == LinearLayout.VERTICAL) {
                append(actions, action, 0);
            } else {
                actions.addView(action, new LinearLayout.LayoutParams(0, WRAP, 1));
            }
        }
        append(subscription, actions, 1);
        append(content, subscription, 12);

        setContentView(scroll);
    }

    /**
     * Reads one state snapshot and sets every view property from it, so views never mix two
     * states; it also drives the consent launch, the notification request and the message dialog.
     */
    private void render() {
        MyWallApp.State state = app.state();
        boolean hasProfile = state.profile() != null;
        boolean connected = state.status() == MyWallApp.Status.CONNECTED;
        boolean moving = state.status() == MyWallApp.Status.CONNECTING
                || state.status() == MyWallApp.Status.DISCONNECTING;
        // Busy work or a pending authorization both show the primary button as processing and
        // disable it.
        boolean waiting = state.busy() || state.authorizing();

        connection.setBackground(surface(
                connected ? 0xFF99EBBF : (moving ? PANEL : 0xFF1A2227),
                28, BORDER));
        // Mark draws from this field, so invalidate is needed to repaint it with the new status.
        mark.status = state.status();
        mark.invalidate();
        progress.setVisibility(moving ? View.VISIBLE : View.GONE);

        title.setText(switch (state.status()) {
            case DISCONNECTED -> "VPN 未连接";
            case CONNECTING -> "正在连接";
            case CONNECTED -> "VPN 已连接";
            case DISCONNECTING -> "正在断开";
        });
        title.setTextColor(connected ? CANVAS : WHITE);
        detail.setText(switch (state.status()) {
            case DISCONNECTED -> hasProfile ? "连接后按 Clash 规则转发流量" : "添加 Clash 订阅后即可连接";
            case CONNECTING -> "正在建立系统 VPN 隧道";
            case CONNECTED -> "正在使用 Clash 订阅的分流规则";
            case DISCONNECTING -> "正在关闭系统 VPN 隧道";
        });
        detail.setTextColor(connected ? 0xFF2B4D40 : MUTED);

        // While waiting, the processing label overrides whatever the status would show.
        primary.setText(waiting ? "正在处理" : switch (state.status()) {
            case DISCONNECTED -> hasProfile ? "连接 VPN" : "添加订阅";
            case CONNECTING -> "取消连接";
            case CONNECTED -> "断开 VPN";
            case DISCONNECTING -> "正在断开";
        });
        primary.setTextColor(connected ? MINT : WHITE);
        primary.setBackground(ripple(connected ? CANVAS : 0x0AFFFFFF,
                17, connected ? 0 : 0x38FFFFFF));
        // Stays enabled while connecting and connected so the click handler's disconnect branch
        // can cancel or disconnect; disabled while disconnecting or waiting.
        setAvailability(primary, !waiting && state.status() != MyWallApp.Status.DISCONNECTING);

        // Uses the first node name as the headline, so a profile is expected to hold at least one
        // node; get(0) throws on an empty list.
        subscriptionName.setText(hasProfile ? state.profile().nodeNames().get(0) : "Clash 订阅");
        // Joins the node count, a relative update time at minute resolution and a suffix, then
        // adds the device code and expiration text on new lines when present; a profile with 12
        // nodes and no device code gives three lines in total.
        String summary = hasProfile
                ? state.profile().nodeNames().size() + " 个节点 · "
                        + DateUtils.getRelativeTimeSpanString(state.profile().updatedAt(),
                                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                        + "更新"
                : "尚未添加";
        if (hasProfile && state.profile().deviceCode() != null) {
            summary += "\n设备编号 #" + state.profile().deviceCode();
        }
        if (hasProfile) {
            summary += "\n" + state.profile().expirationText();
        }
        subscriptionDetail.setText(summary);
        Subscription.Usage usage = hasProfile ? state.profile().usage() : null;
        usageDetail.setVisibility(usage == null ? View.GONE : View.VISIBLE);
        // The bar is hidden when there is no usage, when total is zero so no share can be shown,
        // or when the usage needs a refresh.
        usageProgress.setVisibility(usage == null || usage.total() == 0L || usage.needsRefresh()
                ? View.GONE : View.VISIBLE);
        // Hidden views are left with their old text and progress because they are only written
        // when usage exists.
        if (usage != null) {
            usageDetail.setText(usage.displayText());
            usageProgress.setProgress(usage.percent());
        }
        update.setVisibility(hasProfile ? View.VISIBLE : View.GONE);
        edit.setText(hasProfile ? "更换链接" : "添加链接");
        setAvailability(update, state.canEdit());
        setAvailability(edit, state.canEdit());

        // The open editor is re-rendered on every state change, which is how it notices a finished
        // import.
        if (editor != null) {
            renderEditor(state);
        }
        // 仅在 Activity 可见时拉起 VPN 授权。
        if (resumed && state.authorizing() && !permissionPending) {
            launchVpnPermission();
        }
        // The notification permission is requested only on Android 13 or later, only once
        // connected, and only when not yet granted.
        if (resumed
                && connected
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (!settings.getBoolean("askedForNotifications", false)) {
                // The flag is written before asking, so the request is made at most once per
                // preference file, even if the user denies it or render runs again.
                settings.edit().putBoolean("askedForNotifications", true).apply();
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION);
            }
        }
        // Runs when resumed, a message exists and no dialog is showing; with the editor open, only
        // device-limit messages come here, because renderEditor shows the others inline.
        if (resumed && (editor == null || state.deviceLimit())
                && state.message() != null && messageDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setMessage(state.message())
                    .setPositiveButton("好", null);
            // 设备名额失败不属于订阅链接输入错误；不弹两次相同提示。
            if (state.deviceLimit()) {
                dialog.setTitle("订阅设备名额已满");
            } else {
                dialog.setTitle(R.string.app_name);
            }
            messageDialog = dialog.create();
            // After a configuration change the message is kept in the app state, so the recreated
            // activity shows it again; any other dismissal clears it.
            messageDialog.setOnDismissListener(ignored -> {
                messageDialog = null;
                if (!isChangingConfigurations()) {
                    app.clearMessage();
                }
            });
            messageDialog.show();
        }
    }

    private void launchVpnPermission() {
        try {
            // prepare returns null when consent was already given, so authorization completes at
            // once without any dialog.
            Intent prepare = VpnService.prepare(this);
            if (prepare == null) {
                app.completeAuthorization(true);
            } else {
                permissionPending = true;
                startActivityForResult(prepare, VPN_PERMISSION);
            }
        } catch (RuntimeException exception) {
            permissionPending = false;
            app.completeAuthorization(false);
        }
    }

    private void showEditor() {
        // Only one editor may be open, and only while the state allows editing.
        if (editor != null || !app.state().canEdit()) {
            return;
        }
        LinearLayout body = column();
        body.setPadding(dp(24), dp(12), dp(24), 0);
        TextView instruction = label("HTTPS 订阅链接", 14, MUTED, true);
        append(body, instruction, 0);
        input = new EditText(this);
        input.setId(View.generateViewId());
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setHint("粘贴 Clash 订阅链接");
        // The password variation masks the link and the flags turn off suggestions; autofill and
        // view state saving are also disabled so the text is not kept.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setSaveEnabled(false);
        input.setSelectAllOnFocus(false);
        instruction.setLabelFor(input.getId());
        append(body, input, 8);
        editorError = label("", 14, 0xFFFFB4AA, false);
        editorError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        editorError.setVisibility(View.GONE);
        append(body, editorError, 10);

        editor = new AlertDialog.Builder(this)
                .setTitle("Clash 订阅")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("导入", null)
                .create();
        // Resets all editor fields and clears any pending message, so an error shown inline does
        // not reappear later in a message dialog.
        editor.setOnDismissListener(ignored -> {
            editor = null;
            importing = false;
            input = null;
            editorError = null;
            if (app.state().message() != null) {
                app.clearMessage();
            }
        });
        editor.show();
        // 订阅地址属于凭据；禁止截图和录屏。
        editor.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The positive button's listener is replaced after show so a click does not dismiss the
        // dialog at once; renderEditor closes it only after a successful import.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            importing = true;
            app.importSubscription(input.getText().toString());
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            // Re-rendering on each edit enables Import only while the trimmed text is non-empty.
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (editor != null) {
                    renderEditor(app.state());
                }
            }
        });
        renderEditor(app.state());
    }

    /**
     * When an import was started and the state is no longer busy, no message means success and the
     * editor closes; a message keeps it open with the error below the field.
     */
    private void renderEditor(MyWallApp.State state) {
        if (importing && !state.busy()) {
            importing = false;
            if (state.message() == null) {
                editor.dismiss();
                return;
            }
        }
        // While busy the dialog cannot be cancelled by back, outside touch or the cancel button,
        // and the input is locked.
        editor.setCancelable(!state.busy());
        editor.setCanceledOnTouchOutside(!state.busy());
        input.setEnabled(!state.busy());
        Button confirm = editor.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setText(state.busy() ? "导入中" : "导入");
        confirm.setEnabled(!state.busy() && !input.getText().toString().trim().isEmpty());
        editor.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!state.busy());
        // Device-limit messages are left to the message dialog in render, so they are never shown
        // inline as well.
        String visibleError = state.deviceLimit() ? null : state.message();
        editorError.setText(visibleError);
        editorError.setVisibility(visibleError == null ? View.GONE : View.VISIBLE);
    }

    private void append(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private LinearLayout column() {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        return group;
    }

    private LinearLayout row() {
        LinearLayout group = new LinearLayout(this);
        group.setGravity(Gravity.CENTER_VERTICAL);
        return group;
    }

    private TextView label(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private Button button(String text, int color) {
        Button view = new Button(this, null, android.R.attr.borderlessButtonStyle);
        view.setAllCaps(false);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setMinHeight(dp(48));
        return view;
    }

    /**
     * Disabled views are dimmed to 56% opacity as well as disabled.
     */
    private static void setAvailability(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.56f);
    }

    /**
     * A stroke colour of 0 means no border; the radius and stroke width are converted from dp.
     */
    private GradientDrawable surface(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    /**
     * The white mask uses the same radius, which confines the ripple to the rounded shape of the
     * content.
     */
    private RippleDrawable ripple(int color, int radiusDp, int strokeColor) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x348CF7C7),
                surface(color, radiusDp, strokeColor),
                surface(0xFFFFFFFF, radiusDp, 0));
    }

    /**
     * Converts dp to pixels and rounds; for example 24dp at density 2.75 is 66px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws one of three vector icons in code; icons are built in a small coordinate space around
     * the view centre and scaled to size.
     */
    private final class Mark extends View {
        enum Kind { SHIELD, CONNECTION, LINK }

        private final Kind kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Dash and gap lengths in pixels for the ring drawn while not connected.
         */
        private final DashPathEffect ringDashes = new DashPathEffect(
                new float[]{dp(4), dp(6)}, 0);
        /**
         * Set by render before it calls invalidate; only the CONNECTION kind reads it.
         */
        MyWallApp.Status status = MyWallApp.Status.DISCONNECTED;

        Mark(Kind kind) {
            super(MainActivity.this);
            this.kind = kind;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Moving the origin to the centre lets every shape below use coordinates around zero.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            if (kind == Kind.CONNECTION) {
                boolean connected = status == MyWallApp.Status.CONNECTED;
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(connected ? 0x38071115 : 0x47A6BDBD);
                paint.setStrokeWidth(dp(1.5f));
                paint.setPathEffect(connected ? null : ringDashes);
                // Subtracting 1dp keeps the 1.5dp ring stroke inside the view bounds.
                canvas.drawCircle(0, 0, getWidth() / 2f - dp(1), paint);
                paint.setPathEffect(null);
                paint.setColor(connected ? CANVAS : 0x0FFFFFFF);
                paint.setStyle(Paint.Style.FILL);
                // Icon units are scaled by dp(2), so at density 2 the shield, which spans 22
                // units, is 88px tall inside a 208px disc.
                canvas.drawCircle(0, 0, dp(52), paint);
                canvas.scale(dp(2), dp(2));
                if (connected) {
                    drawShield(canvas);
                } else if (status == MyWallApp.Status.DISCONNECTED) {
                    drawLock(canvas);
                }
            } else {
                // Maps the 24-unit icon space onto 20dp; at density 3 that is 60 / 24 = 2.5.
                float scale = dp(20) / 24f;
                canvas.scale(scale, scale);
                if (kind == Kind.SHIELD) {
                    drawShield(canvas);
                } else {
                    drawLink(canvas);
                }
            }
            canvas.restore();
        }

        /**
         * The shield is filled in icon units from -9 to 9 across and -11 to 11 down, then a check
         * mark is stroked over it in the canvas colour.
         */
        private void drawShield(Canvas canvas) {
            Path shield = new Path();
            shield.moveTo(0, -11);
            shield.lineTo(9, -7);
            shield.lineTo(9, -1);
            shield.quadTo(8, 8, 0, 11);
            shield.quadTo(-8, 8, -9, -1);
            shield.lineTo(-9, -7);
            shield.close();
            paint.setColor(MINT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(shield, paint);

            stroke(CANVAS);
            Path check = new Path();
            check.moveTo(-4, 0);
            check.lineTo(-1, 3);
            check.lineTo(4.5f, -3);
            canvas.drawPath(check, paint);
        }

        private void drawLock(Canvas canvas) {
            stroke(MUTED);
            canvas.drawRoundRect(-8, -1, 8, 9, 2.5f, 2.5f, paint);
            // The arc starts at 180 degrees and sweeps 178 to form the shackle, and the line below
            // it gives the shackle a left leg down into the body.
            canvas.drawArc(new RectF(-5, -9, 5, 1), 180, 178, false, paint);
            canvas.drawLine(-5, -4, -5, -1, paint);
            canvas.drawLine(0, 3, 0, 5, paint);
        }

        private void drawLink(Canvas canvas) {
            stroke(MINT);
            // Rotating by -45 degrees turns the horizontal link into a diagonal.
            canvas.rotate(-45);
            canvas.drawArc(new RectF(-9, -3.5f, 1, 3.5f), 68, 224, false, paint);
            canvas.drawArc(new RectF(-1, -3.5f, 9, 3.5f), -112, 224, false, paint);
            canvas.drawLine(-4, 0, 4, 0, paint);
        }

        /**
         * The stroke width is in icon units, so it grows with whatever scale the canvas already
         * has.
         */
        private void stroke(int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }
}
