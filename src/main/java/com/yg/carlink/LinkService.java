/*
 * Runs a foreground service that loops on its own handler thread: each round checks the Wi-Fi link
 * and then the Bluetooth link through WifiConnector and BtConnector, and asks them to reconnect
 * when down. tickRunnable calls doWork, which returns the delay to the next round. Broadcasts,
 * start commands and the notification buttons all reschedule that same runnable, so only one round
 * is ever queued. Round results go into public static volatile fields for the main screen and into
 * the ongoing notification. A link left down flags logUploadRunnable to send a report,
 * rate-limited; when both links are up, a configured app may be launched.
 */
package com.yg.carlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

/**
 * 后台保活 + 循环检测：
 * 依次检查 WiFi / 蓝牙，断就重连。循环间隔取自配置，
 * 关键状态变化（网络广播/蓝牙开关/设备连接）会立即触发下一轮。
 */
public class LinkService extends Service {

    /**
     * Actions read by onStartCommand: STOP disables the saved config and ends the service, NOW
     * runs a round at once, and any other action (START included, or a null intent) runs one after
     * 300 ms.
     */
    public static final String ACTION_START = "com.yg.carlink.action.START";
    public static final String ACTION_STOP = "com.yg.carlink.action.STOP";
    public static final String ACTION_NOW = "com.yg.carlink.action.NOW";

    /**
     * Shared by startForeground and every later notify, so updates replace the single ongoing
     * notification instead of adding new ones.
     */
    private static final int NOTIFY_ID = 1001;

    /**
     * Rounds and log-upload checks all run on this one looper, so they never run at the same time;
     * uploads, app launches and root setup go to separate threads so they cannot stall it.
     */
    private HandlerThread thread;
    private Handler handler;
    private WifiConnector wifi;
    private BtConnector bt;
    /**
     * True while doWork is running; a tick that arrives then is pushed back 2 s instead of running
     * a second round.
     */
    private volatile boolean busy = false;
    /**
     * elapsedRealtime of the last notification post; notifyStatus uses it to post at most once per
     * 3 s.
     */
    private long lastNotifyAt = 0L;
    private int tickCount = 0;
    private PowerManager.WakeLock wakeLock;
    /**
     * Timed so the lock ends on its own if rounds stop; each enabled round acquires it again only
     * after it has lapsed.
     */
    private static final long WAKELOCK_MS = 10 * 60 * 1000L;

    /* ===== 异常日志检测上传 ===== */
    private static final long LOG_UPLOAD_MIN_GAP = 10 * 60 * 1000L;
    private long lastLogUploadAt = 0;
    /**
     * Set by a round that ends with a link down and cleared when an upload starts, so one report
     * covers any number of failed rounds in between.
     */
    private volatile boolean logAnomalyPending = false;

    /**
     * Started from onCreate after 2 minutes, then re-posts itself every 10 minutes. When
     * autoLogUpload is off it returns before re-posting, so the chain stops until
     * triggerLogUploadIfAnomaly posts it again.
     */
    private final Runnable logUploadRunnable = new Runnable() {
        @Override public void run() {
            Config c = Config.load(LinkService.this);
            if (!c.autoLogUpload) return;
            long now = SystemClock.elapsedRealtime();
            // Example: last upload at 100 000 ms and now 500 000 ms gives a 400 000 ms gap, under
            // 600 000, so the flag stays set and the next periodic run checks again.
            if (logAnomalyPending && logUploadGapPassed(now)) {
                // Clearing the flag and stamping the time before the thread starts means a failed
                // upload still counts against the gap and is not retried until a new anomaly.
                logAnomalyPending = false;
                lastLogUploadAt = now;
                // The network call runs off the looper so a slow upload cannot delay the
                // connection rounds.
                new Thread(() -> {
                    try {
                        // Uses the trimmed token from config when it is non-blank, otherwise the
                        // fixed literal.
                        String tok = (c.giteeToken != null && !c.giteeToken.trim().isEmpty())
                                ? c.giteeToken.trim()
                                : "YOUR_GITEE_TOKEN";
                        Logx.i("异常日志: 开始上传（WiFi/蓝牙未连上，仅异常时传）");
                        String report = Logx.reportText(LinkService.this, true);
                        LogUploader.uploadDaily(report, c.updateUrl, tok);
                    } catch (Throwable t) { Logx.e("异常日志上传失败: " + t); }
                }, "carlink-logupload").start();
            } else if (logAnomalyPending) {
                Logx.i("异常日志: 距上次上传不足 10 分钟，下轮再传");
            }
            // Re-posted on both the upload and the wait path, keeping the 10-minute cadence.
            handler.postDelayed(this, LOG_UPLOAD_MIN_GAP);
        }
    };

    /** 公开状态，供主界面卡片展示 */
    public static volatile boolean running = false;
    /**
     * Results of the most recent round; buildNotification also reads wifiOk and btOk to pick the
     * title and headline.
     */
    public static volatile boolean wifiOk = false;
    public static volatile boolean btOk = false;
    public static volatile String statusWifi = "-";
    public static volatile String statusBt = "-";
    public static volatile String wifiName = "";
    public static volatile String btName = "";
    /** 最近一轮循环结束的时间戳（ms） */
    public static volatile long lastTickAt = 0L;

    /**
     * A throwing round is logged and retried after 5 s; lastTickAt is stamped after every round,
     * failed ones included.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            if (busy) { scheduleTick(2000L); return; }
            busy = true;
            long next;
            try {
                next = doWork();
            } catch (Throwable t) {
                Logx.e("tick 异常: " + t);
                next = 5000L;
            } finally {
                busy = false;
            }
            // Wall-clock time for display, unlike the elapsedRealtime values used for throttling.
            lastTickAt = System.currentTimeMillis();
            scheduleTick(next);
        }
    };

    /**
     * Only started, never bound; all control comes through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        Logx.i("LinkService onCreate");
        // Called first because a service started with startForegroundService must enter the
        // foreground promptly.
        startForeground(NOTIFY_ID, buildNotification("初始化中…"));

        thread = new HandlerThread("carlink-loop");
        thread.start();
        // The handler must exist before registerRx and the schedule calls below, since
        // scheduleTick and scheduleLogUpload do nothing while it is null.
        handler = new Handler(thread.getLooper());
        wifi = new WifiConnector(this);
        bt = new BtConnector(this);

        registerRx();
        acquireWakeLock();
        applyRootKeepAlive();
        scheduleWatchdog();
        KeepAliveJobService.schedule(this);
        autoStartOverlay();
        // The first log-upload check comes 2 minutes after creation; after that the runnable keeps
        // its own 10-minute cycle.
        scheduleLogUpload(2 * 60 * 1000L);
        scheduleTick(800L);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (as after a sticky restart) has no action and falls through to the 300 ms
        // round.
        String act = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(act)) {
            Logx.i("收到停止指令（用户主动）");
            Config stopCfg = Config.load(this);
            // Persisting enabled=false and userStopped lets onDestroy and onTaskRemoved see the
            // service as disabled and skip restarting it.
            stopCfg.enabled = false;
            stopCfg.userStopped = true;
            stopCfg.save(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        long delay = ACTION_NOW.equals(act) ? 0L : 300L;
        if (ACTION_NOW.equals(act)) Logx.i("立即执行一次");
        // scheduleTick replaces any pending round, so repeated start commands collapse into one.
        scheduleTick(delay);
        return START_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logx.i("任务被移除，尝试自救");
        scheduleWatchdog(); // 同时立即补一个看门狗
        // 配置仍启用就立即补拉
        Config c = Config.load(this);
        // Restarts through the normal start path only while the saved config is still enabled.
        if (c.enabled) startSelf(this);
    }

    @Override public void onDestroy() {
        Logx.i("LinkService onDestroy");
        running = false;
        try { if (rx != null) unregisterReceiver(rx); } catch (Throwable ignored) {}
        try { if (bt != null) bt.release(); } catch (Throwable ignored) {}
        // quitSafely lets messages already due finish but drops delayed ones, so no later round or
        // upload check runs after this.
        try { if (thread != null) thread.quitSafely(); } catch (Throwable ignored) {}
        releaseWakeLock();
        // 仍启用时补设看门狗闹钟
        if (Config.load(this).enabled) scheduleWatchdog();
        super.onDestroy();
    }

    /**
     * Uses the same request code and intent with FLAG_UPDATE_CURRENT, so each call replaces the
     * existing alarm rather than adding another, and restarts its 60 s schedule.
     */
    private void scheduleWatchdog() {
        try {
            android.app.AlarmManager am =
                    (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(this, WatchdogReceiver.class);
            i.setAction(WatchdogReceiver.ACTION);
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(this, 1, i,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            // 每 60 秒触发一次，息屏时也唤醒
            am.setRepeating(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 60_000L, 60_000L, pi);
        } catch (Throwable t) { Logx.e("设置看门狗失败: " + t); }
    }

    /**
     * Created once and left non-reference-counted, so one release frees it however many times
     * acquire ran.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                // PARTIAL：仅保持 CPU 运行
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "carlink:loop");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire(WAKELOCK_MS);
        } catch (Throwable t) { Logx.e("WakeLock 失败: " + t); }
    }
    private void releaseWakeLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
    }

    /** 跑一轮检测，返回下一轮延迟毫秒 */
    private long doWork() {
        Config c = Config.load(this);
        if (!c.enabled) {
            statusWifi = "已停用"; statusBt = "已停用";
            // A non-null override bypasses the 3 s notification throttle.
            notifyStatus("已停用");
            return Math.max(3000L, c.intervalMs);
        }

        acquireWakeLock(); // 每轮续 10 分钟 WakeLock

        // The update check runs every enabled round; its failure is logged and the round carries
        // on.
        try { AutoUpdater.maybeCheck(this); }
        catch (Throwable t) { Logx.e("自动更新调度失败: " + t); }

        // 1) WiFi
        WifiConnector.State ws = wifi.state(c);
        if (!ws.connected) {
            Logx.i("WiFi 未连接(" + ws.detail + ")，开始重试");
            // After a reconnect attempt the state is read again, so the status below reflects the
            // result of the retry.
            wifi.ensure(c);
            ws = wifi.state(c, true);
        }
        wifiOk = ws.connected;
        wifiName = ws.ssid == null ? "" : ws.ssid;
        // Shows the configured SSID when connected, while wifiName keeps the SSID the connector
        // reported.
        statusWifi = ws.connected ? ("已连接 " + c.ssid) : ("未连接 " + ws.detail);

        // 2) 蓝牙
        BtConnector.State bs = bt.state(c);
        if (!bs.connected) {
            Logx.i("蓝牙未连接(" + bs.detail + ")，开始重试");
            bt.ensure(c);
            bs = bt.state(c); // 指令下发后立刻重查一次
        }
        btOk = bs.connected;
        // Falls back to the MAC address when the device name is null or empty.
        btName = (bs.name == null || bs.name.isEmpty()) ? bs.mac : bs.name;
        statusBt = bs.connected ? ("已连接 " + (bs.name == null || bs.name.isEmpty() ? bs.mac : bs.name))
                : ("未连接 " + bs.detail);

        // 未全部连上：标记异常日志待上传
        if (!wifiOk || !btOk) {
            triggerLogUploadIfAnomaly();
        }

        // 全部连上后按需唤起 ZLink
        if (wifiOk && btOk) {
            // Only runs when both links are up; maybeOpenZlink applies its own cooldown.
            maybeOpenZlink(c);
        }

        tickCount++;
        String wifiSummary = ws.connected
                ? ("已连接 " + wifiName + "（信号 " + rssiText(ws.detail) + "）")
                : ("未连接。原因：" + ws.detail);
        String btSummary = bs.connected ? ("已连接 " + btName) : ("未连接。" + bs.detail);
        Logx.i("第 " + tickCount + " 轮检查：WiFi " + wifiSummary + "；蓝牙 " + btSummary);

        // Throttled post: with rounds at 0, 2000 and 4000 ms, the 2000 ms post is skipped because
        // only 2000 ms passed, and the 4000 ms one goes out.
        notifyStatus(null);
        return Math.max(2000L, c.intervalMs);
    }

    /** 上次唤起 ZLink 的时间 */
    private long lastZlinkAt = 0;

    /** 唤起 ZLink 的节流：距上次不足 2 分钟就跳过 */
    private static final long ZLINK_COOLDOWN_MS = 120_000L;
    /** 已解析到的 ZLink 包名缓存，避免每次全量扫描 */
    private volatile String zlinkPkgResolved = null;

    private void maybeOpenZlink(Config c) {
        if (!c.autoOpenZlink) return;
        long now = SystemClock.elapsedRealtime();
        // lastZlinkAt 0 means never opened, so the first launch right after boot is not held back.
        if (lastZlinkAt != 0 && now - lastZlinkAt < ZLINK_COOLDOWN_MS) return;
        // Stamped before the launch attempt, so a failed launch also waits out the cooldown.
        // Example: launch at 100 000 ms, both links up again at 160 000 ms is skipped, at 220 000
        // ms it proceeds.
        lastZlinkAt = now;
        new Thread(() -> openZlinkSafely(c), "carlink-zlink").start();
    }

    /**
     * 自动启动 ZLink：
     * 1. 先按 c.zlinkPkg 精确查包名，查不到再按 zlink 关键字扫描已安装应用
     * 2. 有 root 时检查前台包名，ZLink 已在前台直接跳过
     * 3. 普通 startActivity 失败再试 root 启动
     */
    private void openZlinkSafely(Config c) {
        try { openZlink(c); }
        catch (Throwable t) { Logx.e("ZLink 检查/唤起异常: " + t); }
    }

    private void openZlink(Config c) {
        PackageManager pm = getPackageManager();
        String pkg = zlinkPkgResolved;
        if (pkg == null) {
            pkg = c.zlinkPkg;
            // getPackageInfo throws when the configured package is not installed, which sends the
            // lookup into the keyword scan.
            try { pm.getPackageInfo(pkg, 0); }
            catch (Throwable ignored) {
                pkg = null;
                // 包名没找到 → 关键字 zlink 扫描已安装应用
                try {
                    for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                        // Case-insensitive substring match; the first match in the installed-apps
                        // list wins.
                        if (ai.packageName.toLowerCase().contains("zlink")) {
                            pkg = ai.packageName;
                            break;
                        }
                    }
                } catch (Throwable t) { Logx.e("搜索 ZLink 失败: " + t); }
                if (pkg != null) { Logx.i("ZLink 包名匹配: " + pkg + "（关键字搜索结果）"); }
            }
            if (pkg == null) {
                Logx.e("ZLink 未安装（精确包名与 zlink 关键字都没找到），跳过");
                return;
            }
            zlinkPkgResolved = pkg;
        }

        // 前台已是 ZLink：跳过
        if (RootShell.isRoot()) {
            String fg = foregroundPkg();
            if (fg.equals(pkg)) { Logx.i("ZLink 已在前台，无需唤起"); return; }
            if (!fg.isEmpty()) Logx.i("前台是 " + fg + "，唤回 ZLink");
        }

        // 普通启动
        try {
            Intent launch = pm.getLaunchIntentForPackage(pkg);
            if (launch == null) {
                Logx.e("ZLink 无启动入口（getLaunchIntentForPackage 空），尝试 root am start");
                // With no launch intent the app is started through a root shell and the normal
                // path is skipped.
                RootShell.exec("monkey -p " + pkg + " -c android.intent.category.LAUNCHER 1 2>/dev/null");
                return;
            }
            // Needed because the activity is started from a service context, which has no task of
            // its own.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
            Logx.i("已自动打开 ZLink: " + pkg);
        } catch (Throwable e) {
            Logx.i("普通启动被拦(" + e + ")，改用 root am start");
            // The fallback reads the activity class from the launch intent to build the shell
            // command, then tries a second launch command if that fails.
            String cls = pm.getLaunchIntentForPackage(pkg).getComponent().getClassName();
            RootShell.exec("am start -n " + pkg + "/" + cls
                    + " 2>/dev/null || monkey -p " + pkg
                    + " -c android.intent.category.LAUNCHER 1 2>/dev/null");
        }
    }

    /**
     * Sends ACTION_STOP through the start path so onStartCommand saves the disabled state before
     * stopping.
     */
    public static void stopSelfStatic(Context c) {
        try {
            Intent i = new Intent(c, LinkService.class).setAction(ACTION_STOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable t) { Logx.e("停止服务失败: " + t); }
    }

    /** 有 root 时在后台线程加入 doze 白名单、授权、安装开机脚本并拉起守护进程 */
    private void applyRootKeepAlive() {
        // Only runs with root; the commands run one after another on a separate thread so onCreate
        // is not held up.
        if (!RootShell.isRoot()) return;
        final String pkg = getPackageName();
        new Thread(() -> {
            // Doze 白名单 + 定位权限 + 悬浮窗 appops
            RootShell.exec("dumpsys deviceidle whitelist +" + pkg);
            RootShell.exec("dumpsys deviceidle whitelist | grep " + pkg);
            RootShell.exec("pm grant " + pkg + " android.permission.ACCESS_FINE_LOCATION");
            RootShell.exec("appops set " + pkg + " SYSTEM_ALERT_WINDOW allow");
            Logx.i("已加入 doze 白名单 + 悬浮窗 appops");
            // 未安装开机脚本时自动安装
            if (RootDaemon.installedBootPath() == null) {
                Logx.i("自动安装开机脚本: " + RootDaemon.installBootScript(LinkService.this));
            }
            // root 守护进程没在跑就拉起
            if (!RootDaemon.isRuntimeDaemonRunning()) RootDaemon.startRuntimeDaemon();
        }, "carlink-root-init").start();
    }

    /** 配置开启悬浮窗时，在后台线程确保权限并显示悬浮窗 */
    private void autoStartOverlay() {
        // Reads overlayEnabled once at creation; the permission check and overlay display happen
        // on their own thread.
        if (!Config.load(this).overlayEnabled) return;
        new Thread(() -> OverlayService.ensurePermissionAndShow(this), "carlink-overlay").start();
    }

    private void registerRx() {
        // Every listed broadcast only logs and schedules a round 500 ms out; since scheduleTick
        // replaces the pending post, three events within 200 ms lead to one round about 500 ms
        // after the last.
        rx = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent in) {
                Logx.i("事件: " + (in == null ? "" : in.getAction()) + eventDetail(in));
                scheduleTick(500L);
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        f.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        f.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        try { registerReceiver(rx, f); } catch (Throwable t) { Logx.e("注册事件广播失败: " + t); }
    }

    /** 把状态变化事件的具体信息翻译成人话，跟进 Logx 日志 */
    private static String eventDetail(Intent in) {
        // Returns an empty string for a null intent, an unknown action or any exception; every
        // detail starts with a space so it can be appended to the log line.
        if (in == null) return "";
        try {
            String act = in.getAction();
            if (act == null) return "";
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(act)) {
                int now = in.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                int prev = in.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
                // Written as new←previous, for example " wifi=开启中←已关" while Wi-Fi is turning on.
                return " wifi=" + wifiStateName(now) + "←" + wifiStateName(prev);
            }
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(act)) {
                Parcelable s = in.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                int err = in.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                // The supplicant error is added only when the extra is present and positive.
                return " supplicant=" + s + (err > 0 ? " err=" + err : "");
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(act)) {
                int now = in.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int prev = in.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                return " bt=" + now + "←" + prev;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(act)) {
                int now = in.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int prev = in.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                BluetoothDevice d = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                return " bond=" + bondName(now) + "←" + bondName(prev)
                        + " dev=" + (d != null ? d.getAddress() : "?");
            }
            // Both ACL actions share this prefix; only ACL_CONNECTED ends with that suffix, since
            // ACL_DISCONNECTED ends in _DISCONNECTED.
            if (act.startsWith("android.bluetooth.device.action.ACL")) {
                BluetoothDevice d = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean up = act.endsWith("ACL_CONNECTED");
                return " dev=" + (d != null ? d.getAddress() : "?") + (up ? " 已连上ACL" : " ACL断开");
            }
        } catch (Throwable ignored) {}
        return "";
    }
    private static String wifiStateName(int s) {
        switch (s) {
            case WifiManager.WIFI_STATE_ENABLED: return "已开";
            case WifiManager.WIFI_STATE_DISABLED: return "已关";
            case WifiManager.WIFI_STATE_ENABLING: return "开启中";
            case WifiManager.WIFI_STATE_DISABLING: return "关闭中";
            case WifiManager.WIFI_STATE_UNKNOWN: return "未知";
            // Unknown states are shown as their raw number.
            default: return String.valueOf(s);
        }
    }
    private static String bondName(int s) {
        switch (s) {
            case BluetoothDevice.BOND_NONE: return "未配对";
            case BluetoothDevice.BOND_BONDING: return "配对中";
            case BluetoothDevice.BOND_BONDED: return "已配对";
            default: return String.valueOf(s);
        }
    }

    /** root 取当前前台窗口的包名 */
    private static String foregroundPkg() {
        // Takes the first '/' in the output and walks back to the space before it. Example:
        // "mCurrentFocus=Window{1a u0 com.example.app/com.example.app.Main}" yields
        // "com.example.app"; with no '/' or one at index 0 it returns "".
        String out = RootShell.exec(
                "dumpsys window windows 2>/dev/null | grep -E 'mCurrentFocus|mFocusedApp' | head -2").out;
        int s = out.indexOf('/');
        if (s <= 0) return "";
        int b = out.lastIndexOf(' ', s);
        int a = (b < 0 ? 0 : b) + 1;
        return out.substring(a, s).trim();
    }


    /** 把 RSSI 转成易读的信号描述（取日志里的 RSSI:-XX） */
    private static String rssiText(String detail) {
        if (detail == null || detail.isEmpty()) return "正常";
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("RSSI:?\\s*(-\\d+)").matcher(detail);
        return m.find() ? (m.group(1) + " 格") : "正常";
    }

    /**
     * Assigned in registerRx; onDestroy unregisters it only when it was set.
     */
    private BroadcastReceiver rx;

    private Notification buildNotification(String s) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Request codes 1 and 2 with different actions keep the retry and stop buttons as two
        // separate pending intents.
        Intent now = new Intent(this, LinkService.class).setAction(ACTION_NOW);
        PendingIntent pNow = PendingIntent.getService(this, 1, now,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, LinkService.class).setAction(ACTION_STOP);
        PendingIntent pStop = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean allUp = wifiOk && btOk;
        // Example: wifiOk true and btOk false gives the retrying title and the Bluetooth-down
        // headline.
        String title = allUp ? "CarLink · 已连接" : "CarLink · 重试中";
        String head = allUp ? "WiFi 与蓝牙均已连接"
                : (wifiOk ? "蓝牙未连接，正在重试"
                : (btOk ? "WiFi 未连接，正在重试" : "正在尝试连接…"));
        // 把每路真实信息都列出来（折叠栏可全展，普通栏逐行）
        String body = "WiFi  " + statusWifi + "\n蓝牙  " + statusBt;
        // An override message becomes the first line above the per-link details.
        if (s != null) body = s + "\n" + body;

        return new NotificationCompat.Builder(this, App.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(head)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .addAction(0, "立即重试", pNow)
                .addAction(0, "停止", pStop)
                .build();
    }

    private void notifyStatus(String override) {
        long now = SystemClock.elapsedRealtime();
        // Posts when forced by an override or when at least 3000 ms have passed since the last
        // post.
        if (override != null || (now - lastNotifyAt) >= 3000) {
            lastNotifyAt = now;
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIFY_ID, buildNotification(override));
            } catch (Throwable ignored) {}
        }
    }

    private void scheduleTick(long delay) {
        if (handler == null) return;
        // Removing first keeps at most one pending round; negative delays are clamped to 0, and
        // calls before onCreate sets the handler do nothing.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, Math.max(0, delay));
    }

    /**
     * Example: the first anomaly with no earlier upload passes the gap check, so an upload check
     * runs 30 s later instead of waiting for the periodic run.
     */
    private void triggerLogUploadIfAnomaly() {
        // 标记待上传；距上次上传已满间隔则 30 秒后上传
        boolean wasPending = logAnomalyPending;
        logAnomalyPending = true;
        long now = SystemClock.elapsedRealtime();
        // Inside the 10-minute gap, or with an upload already pending, nothing new is scheduled, so
        // later rounds do not push the pending upload back. The periodic run picks up the flag.
        if (!wasPending && logUploadGapPassed(now)) {
            scheduleLogUpload(30 * 1000L);
        }
    }

    /** lastLogUploadAt 0 means never uploaded, so the first upload after boot is not held back. */
    private boolean logUploadGapPassed(long now) {
        return lastLogUploadAt == 0 || now - lastLogUploadAt >= LOG_UPLOAD_MIN_GAP;
    }

    private void scheduleLogUpload(long delay) {
        if (handler == null) return;
        // Replaces the pending periodic run, so the 30 s post takes its place, and the runnable
        // then re-posts itself every 10 minutes.
        handler.removeCallbacks(logUploadRunnable);
        handler.postDelayed(logUploadRunnable, Math.max(0, delay));
    }

    public static void startSelf(Context c) {
        try {
            Intent i = new Intent(c, LinkService.class).setAction(ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable t) {
            // Reached when the platform start call throws; with root the service is started
            // through a shell instead.
            Logx.e("startForegroundService 失败: " + t);
            // 普通启动失败时用 root 拉起
            if (RootShell.isRoot()) {
                RootShell.startServiceViaRoot(c.getPackageName(),
                        LinkService.class.getName());
            }
        }
    }
}
