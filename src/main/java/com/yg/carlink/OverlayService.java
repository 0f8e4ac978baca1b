/*
 * Keeps a draggable status capsule floating above other apps, showing whether the Wi-Fi and
 * Bluetooth links reported by LinkService's static fields are up. Callers use the static show/hide
 * helpers, which send ACTION_SHOW or ACTION_HIDE intents, and onStartCommand then adds or removes
 * the view on the WindowManager. While the view is attached, the tick runnable on the main-thread
 * handler calls refresh every second. Refresh redraws the dots and labels, and re-inflates the
 * view when the expected day/night mode differs from the one used at inflate time. The touch
 * listener shares lp with the window, so a drag moves the window and the final position is saved
 * to Config.
 */
package com.yg.carlink;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 悬浮窗: 把 overlay_status 布局显示在其他应用上层, 显示 WiFi/蓝牙连接状态.
 *
 * 拖动可移动位置, 点击打开主界面, 长按关闭悬浮窗.
 */
public class OverlayService extends Service {

    /**
     * onStartCommand compares only against ACTION_HIDE, so ACTION_SHOW, any other action and a
     * null intent all show the overlay.
     */
    public static final String ACTION_HIDE = "com.yg.carlink.action.OVERLAY_HIDE";
    public static final String ACTION_SHOW = "com.yg.carlink.action.OVERLAY_SHOW";

    /** 悬浮窗当前是否正在显示。 */
    public static volatile boolean showing = false;

    /**
     * 有「显示在其他应用上层」权限时显示悬浮窗。
     *
     * - 无权限但有 root → 先经 appops 自动授权；
     * - 仍无权限 → 限频记日志并返回 false；
     * - 有权限 → 启动服务显示悬浮窗并返回 true。
     */
    public static boolean ensurePermissionAndShow(Context ctx) {
        try {
            // 无 overlay 权限但有 root: 静默自动授权(appops)
            if (!Settings.canDrawOverlays(ctx) && RootShell.isRoot()) {
                // Grants the overlay app-op through su with an 8-second limit, then waits 400 ms
                // before the permission is checked again below.
                RootShell.exec("appops set " + ctx.getPackageName() + " SYSTEM_ALERT_WINDOW allow", 8000);
                try { Thread.sleep(400); } catch (InterruptedException ignored) { }
                Logx.i("悬浮窗: root 已尝试自动授权 appops");
            }
            if (!Settings.canDrawOverlays(ctx)) {
                // 没权限且自动授权没成: 每120秒只记一次日志
                long nowT = System.currentTimeMillis();
                // Example: the first failure logs, because lastPermWarn starts at 0. Failures
                // within the next 120000 ms stay silent, and the first one after that logs again
                // and restarts the window.
                if (nowT - lastPermWarn > 120_000L) {
                    lastPermWarn = nowT;
                    Logx.e("悬浮窗: 仍缺少「显示在其他应用上层」权限，无 root 需在 App 界面打开悬浮窗开关，会自动跳转系统授权页");
                }
                return false;
            }
            // show(ctx) only sends an intent and swallows its own errors, so true means the
            // request was made, not that the view was added.
            show(ctx);
            return true;
        } catch (Throwable t) {
            Logx.e("悬浮窗: ensurePermissionAndShow 异常 " + t);
            return false;
        }
    }

    /**
     * Wall-clock time of the last missing-permission log, shared by all callers for the 120-second
     * throttle.
     */
    private static volatile long lastPermWarn = 0L;

    private WindowManager wm;
    private View root;
    private WindowManager.LayoutParams lp;
    /**
     * Night bits (UI_MODE_NIGHT_MASK) of the context the current view was inflated with, or -1
     * before the first inflate. refresh compares this value with expectedNight.
     */
    private int inflatedNight = -1;

    /**
     * Main-looper handler: tick and longPress both run here, so they touch the views on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        // A null intent, as delivered on a sticky restart, falls through to show().
        String a = i == null ? null : i.getAction();
        if (ACTION_HIDE.equals(a)) {
            hide(); stopSelf(); return START_NOT_STICKY;
        }
        show();
        // START_STICKY lets the system recreate the service after it is killed, and the null
        // intent that follows shows the overlay again.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        hide();
        super.onDestroy();
    }

    // 在 wm 上添加悬浮 view, 再由 tick 每秒刷新状态点和文字
    private void show() {
        // Repeated show requests while a view is attached do nothing, so only one capsule is
        // added.
        if (root != null || wm == null) return;
        if (!Settings.canDrawOverlays(this)) {
            Logx.e("悬浮窗: 没有悬浮窗权限，跳过");
            return;
        }
        try {
            Context tc = themedContext();
            root = LayoutInflater.from(tc).inflate(R.layout.overlay_status, null);
            // Stores the night bits actually used for this inflate, so refresh can detect a later
            // theme change.
            inflatedNight = tc.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            dotWifi = root.findViewById(R.id.ovDotWifi);
            dotBt = root.findViewById(R.id.ovDotBt);
            tvWifi = root.findViewById(R.id.ovTvWifi);
            tvBt = root.findViewById(R.id.ovTvBt);

            // Starts at the last saved position, which savePos writes back after a drag.
            Config cfg = Config.load(this);
            // TYPE_APPLICATION_OVERLAY is required from Android O on, and older versions use
            // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
            lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // With START|TOP gravity, x and y are offsets from the top-left corner, so the drag
            // code can add raw pointer deltas directly.
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.x = cfg.overlayX;
            lp.y = cfg.overlayY;

            // 拖动 + 长按 + 点击
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Records the finger's screen position and the window's position at
                            // press time. Moves are applied relative to both.
                            downRawX = e.getRawX(); downRawY = e.getRawY();
                            startX = lp.x; startY = lp.y;
                            moved = false;
                            // 按住 700 毫秒不移动视为长按
                            ui.postDelayed(longPress, 700);
                            // Returning true claims the gesture, so the later MOVE and UP events
                            // arrive here.
                            return true;
                        case MotionEvent.ACTION_MOVE: {
                            int dx = (int) (e.getRawX() - downRawX);
                            int dy = (int) (e.getRawY() - downRawY);
                            // An 8-pixel slop separates a tap from a drag. For example, dx=5, dy=3
                            // keeps moved false, so release opens the app, while dx=12 starts
                            // dragging and cancels the long press. Once moved is set it stays set
                            // until the next DOWN.
                            if (Math.abs(dx) > 8 || Math.abs(dy) > 8) {
                                moved = true;
                                ui.removeCallbacks(longPress);
                            }
                            if (moved) {
                                lp.x = startX + dx;
                                lp.y = startY + dy;
                                // updateViewLayout throws if the view is no longer attached, and
                                // that case is ignored.
                                try { wm.updateViewLayout(root, lp); } catch (Throwable ignore) { }
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Releasing before 700 ms cancels the pending long press. A release
                            // without movement counts as a tap.
                            ui.removeCallbacks(longPress);
                            if (moved) {
                                savePos();
                            } else {
                                openApp();
                            }
                            return true;
                    }
                    return false;
                }
                // Per-gesture state kept on the listener instance and reset on each DOWN.
                float downRawX, downRawY;
                int startX, startY;
                boolean moved;
            });

            // addView can throw. The catch below clears root so a later show can try again.
            wm.addView(root, lp);
            showing = true;
            Logx.i("悬浮窗: 已显示");
            // Clears any tick already queued before posting a fresh one that runs immediately.
            ui.removeCallbacks(tick);
            ui.post(tick);
        } catch (Throwable t) {
            Logx.e("悬浮窗: 添加失败 " + t);
            root = null;
            showing = false;
        }
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Runs after 700 ms of holding without a drag. It stores overlayEnabled=false in Config,
     * removes the view and stops the service.
     */
    private final Runnable longPress = new Runnable() {
        @Override public void run() {
            Logx.i("悬浮窗: 长按关闭");
            Config cfg = Config.load(OverlayService.this);
            cfg.overlayEnabled = false;
            cfg.save(OverlayService.this);
            hide();
            stopSelf();
        }
    };

    /**
     * Persists the dragged position. Errors are swallowed, so a failed save only loses the
     * position.
     */
    private void savePos() {
        try {
            Config cfg = Config.load(this);
            cfg.overlayX = lp.x; cfg.overlayY = lp.y;
            cfg.save(this);
        } catch (Throwable ignore) { }
    }

    private void openApp() {
        try {
            Intent i = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an
            // existing MainActivity forward instead of stacking another one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Throwable t) {
            Logx.e("悬浮窗: 打开主界面失败 " + t);
        }
    }

    /**
     * Set in show() on each inflate and used only while root is non-null.
     */
    private View dotWifi, dotBt;
    private TextView tvWifi, tvBt;

    private void refresh() {
        if (root == null) return;
        Config cfg = Config.load(this);
        // On a day/night mismatch the view is torn down and re-inflated with the new theme.
        // refresh returns right away because the old view references are no longer attached.
        if (expectedNight(cfg) != inflatedNight) {
            Logx.i("悬浮窗: 界面白天/夜间切换，重建胶囊换肤");
            hide(); show(); return;
        }
        boolean serviceRunning = LinkService.running;
        // Dot state: connected gives dot_ok, not connected while LinkService runs gives dot_bad,
        // and a stopped service gives dot_idle.
        dotWifi.setBackgroundResource(LinkService.wifiOk ? R.drawable.dot_ok
                : (serviceRunning ? R.drawable.dot_bad : R.drawable.dot_idle));
        dotBt.setBackgroundResource(LinkService.btOk ? R.drawable.dot_ok
                : (serviceRunning ? R.drawable.dot_bad : R.drawable.dot_idle));
        boolean detail = cfg.overlayDetail;
        String wifiStr = LinkService.wifiName;
        // The network name appears only when connected, overlayDetail is on and the name is
        // non-blank. For example, wifiOk with detail off shows "WiFi", and a link that is not
        // connected shows "WiFi…".
        tvWifi.setText(!LinkService.wifiOk ? "WiFi…" : (detail && wifiStr != null && !wifiStr.trim().isEmpty() ? wifiStr : "WiFi"));
        String btStr = LinkService.btName;
        tvBt.setText(!LinkService.btOk ? "蓝牙…" : (detail && btStr != null && !btStr.trim().isEmpty() ? btStr : "蓝牙"));
    }

    /**
     * Maps Config.uiMode to night bits: 1 forces day, 2 forces night, and any other value follows
     * the service's current configuration.
     */
    private int expectedNight(Config cfg) {
        if (cfg.uiMode == 1) {
            return Configuration.UI_MODE_NIGHT_NO;
        } else if (cfg.uiMode == 2) {
            return Configuration.UI_MODE_NIGHT_YES;
        } else {
            return getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        }
    }

    /**
     * Clears the flag and both pending runnables before detaching, so neither runs against a
     * removed view. When root is already null, only the clearing happens.
     */
    private void hide() {
        showing = false;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(longPress);
        if (root != null && wm != null) {
            try { wm.removeView(root); } catch (Throwable ignore) { }
        }
        root = null;
    }

    /**
     * Sends ACTION_SHOW to the service. If startService throws and root is available, it falls
     * back to am startservice through su with a 10-second limit.
     */
    public static void show(Context ctx) {
        try {
            Intent i = new Intent(ctx, OverlayService.class);
            i.setAction(ACTION_SHOW);
            ctx.startService(i);
        } catch (Throwable t) {
            Logx.e("悬浮窗: 启动服务失败 " + t);
            if (RootShell.isRoot()) RootShell.exec("am startservice -n " + ctx.getPackageName() + "/.OverlayService -a " + ACTION_SHOW, 10_000);
        }
    }

    /**
     * Hiding also goes through the service, so onStartCommand removes the view and stops it. The
     * root fallback is the same as in show.
     */
    public static void hide(Context ctx) {
        try {
            Intent i = new Intent(ctx, OverlayService.class);
            i.setAction(ACTION_HIDE);
            ctx.startService(i);
        } catch (Throwable t) {
            Logx.e("悬浮窗: 停止服务失败 " + t);
            if (RootShell.isRoot()) RootShell.exec("am startservice -n " + ctx.getPackageName() + "/.OverlayService -a " + ACTION_HIDE, 10_000);
        }
    }

    // 按配置的主题和白天/夜间模式生成 inflate 用的 Context
    private Context themedContext() {
        Config cfg = Config.load(this);
        int res = Config.themeRes(cfg.themeIndex);
        // uiMode 3 keeps the service's own configuration and only applies the chosen theme.
        // Otherwise 1 forces day and any other value forces night.
        if (cfg.uiMode == 3) {
            return new ContextThemeWrapper(this, res);
        }
        Configuration c = new Configuration();
        if (cfg.uiMode == 1) {
            // Replaces only the night bits and keeps the rest of the current uiMode flags.
            c.uiMode = (getResources().getConfiguration().uiMode
                    & ~Configuration.UI_MODE_NIGHT_MASK)
                    | Configuration.UI_MODE_NIGHT_NO;
        } else {
            c.uiMode = (getResources().getConfiguration().uiMode
                    & ~Configuration.UI_MODE_NIGHT_MASK)
                    | Configuration.UI_MODE_NIGHT_YES;
        }
        // The configuration context resolves resources with the overridden night bits, and the
        // theme wrapper applies the chosen theme on top.
        Context base = createConfigurationContext(c);
        return new ContextThemeWrapper(base, res);
    }
}
