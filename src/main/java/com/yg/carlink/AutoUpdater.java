/*
 * Runs a throttled background update check. maybeCheck decides from timestamps in a private
 * preferences file whether a check is due, stamps the check time, and hands off to doCheck on a
 * new thread. doCheck fetches the feed through Updater and compares version codes, then downloads
 * the package. With root it installs the package silently; without root it posts a notification
 * that opens the settings screen. The failCount, lastFailAt and lastFailCode keys carry failure
 * state between calls. A successful feed fetch clears the counter, while a download failure keeps
 * counting from the earlier value.
 */
package com.yg.carlink;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import androidx.core.app.NotificationCompat;

/**
 * 后台自动更新：每小时最多查一次更新源；有新版就自动下载，
 * 再根据有无 root 走两条路：
 *   - 有 root：静默安装；
 *   - 无 root：发一条系统通知引导去设置页手动装。
 *
 * 防护：
 *   - 节流：正常检查间隔 1 小时（不论成败都戳 lastCheckAt）；
 *   - 失败退避：按失败次数 1 小时 → 6 小时 → 24 小时再试；
 *   - 同一版本安装失败只试一次（lastFailCode），下个版本到来再重试；
 *   - 网络检查：活动网络未连接时不查；
 *   - 检查本身在单独的工作线程里做。
 */
public final class AutoUpdater {

    private AutoUpdater() {}

    private static final String PREF = "carlink_auto_update";
    /**
     * Normal gap between checks, and also the backoff when zero or one failure is on record.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    /**
     * Backoff used once three or more failures are on record.
     */
    private static final long FAIL_BACKOFF_MS = 24L * 3600L * 1000L;

    /** 检查入口。可在任意线程调用，内部自管工作线程 + 节流。 */
    public static synchronized void maybeCheck(final Context ctx) {
        final Config cfg = Config.load(ctx);
        if (!cfg.enabled || !cfg.autoUpdate) return;
        final SharedPreferences sp =
                ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastCheck = sp.getLong("lastCheckAt", 0);
        // With lastCheckAt at 0 (first run or after resetTimer) the gap is huge and the check goes
        // on; a call 30 minutes after the last stamp returns here.
        if (now - lastCheck < CHECK_INTERVAL_MS) return;

        long lastFail = sp.getLong("lastFailAt", 0);
        // lastFailAt is newer than lastCheckAt only when a failure was recorded after the latest
        // stamp, so backoff is judged only then. Example: failCount 2 gives 6 hours; a call 5.5
        // hours after the failure logs max(1, 0) = 1 hour left and returns.
        if (lastFail > lastCheck) {
            // 上次检查时已经记了一次失败；按失败次数决定退避
            int n = sp.getInt("failCount", 0);
            long backoff = n >= 3 ? FAIL_BACKOFF_MS
                         : (n == 2 ? 6L * 3600L * 1000L : CHECK_INTERVAL_MS);
            if (now - lastFail < backoff) {
                Logx.i("自动更新: 上次失败还在退避期，约 "
                        + Math.max(1, (backoff - (now - lastFail)) / 3600000L)
                        + " 小时后再试");
                return;
            }
        }
        // Returns before stamping lastCheckAt, so after an offline call the next call may try
        // again at once.
        if (!networkUp(ctx)) return;

        // Stamped under the class lock before the worker starts, so other calls within the hour
        // stop at the throttle instead of starting a second worker.
        sp.edit().putLong("lastCheckAt", now).apply();
        Logx.i("自动更新: 后台检查新版本（每小时一次）← " + cfg.updateUrl);

        new Thread(new Runnable() {
            @Override public void run() {
                // Anything the check throws is only logged; lastCheckAt is already set, so the
                // next attempt waits out the normal interval.
                try {
                    doCheck(ctx, cfg, sp);
                } catch (Throwable t) {
                    Logx.e("自动更新异常: ", t);
                }
            }
        }, "carlink-auto-update").start();
    }

    private static void doCheck(Context ctx, Config cfg, SharedPreferences sp) {
        Updater.Info info = Updater.check(cfg.updateUrl);
        // A missing feed or a non-positive version code counts as a failure and feeds the backoff.
        if (info == null || info.versionCode <= 0) {
            markFail(sp, "更新源没拉到（网络异常或 JSON 不合法）");
            return;
        }
        // 先重置失败计数（拉到了源 = 网络没坏）；版本若无新则不算失败；下载失败时接着原计数累加
        int fails = sp.getInt("failCount", 0);
        // apply updates the in-memory preferences at once, so the reads below and in markFail see
        // these values without waiting for the disk write.
        sp.edit().putInt("failCount", 0).putLong("lastFailAt", 0).apply();

        int cur = Updater.currentVersionCode(ctx);
        if (info.versionCode <= cur) {
            Logx.i("自动更新: 已是最新（本机 v" + cur + "，远端 v" + info.versionCode + "）");
            return;
        }
        int lastFailCode = sp.getInt("lastFailCode", -1);
        // A version whose silent install failed is skipped until the feed offers a different code;
        // the default of -1 never matches a positive code.
        if (lastFailCode == info.versionCode) {
            Logx.i("自动更新: 版本 " + info.tag + " 此前安装失败，等下一版");
            return;
        }

        Logx.i("自动更新: 发现新版本 本机 v" + cur + " → 远端 v"
                + info.versionCode + " (" + info.tag + ")，开始下载");
        File apk = Updater.download(ctx, info);
        if (apk == null) {
            // Restores the count held before the reset so download failures keep climbing: with
            // fails at 1, markFail stores 2 and the next check waits 6 hours.
            sp.edit().putInt("failCount", fails).apply();
            markFail(sp, "下载失败");
            return;
        }
        if (RootShell.isRoot()) {
            Logx.i("自动更新: 有 root，走静默安装");
            String r = Updater.install(ctx, apk);
            Logx.i("自动更新: " + r);
            if (r != null && r.contains("静默安装完成")) {
                sp.edit().putInt("lastFailCode", -1).putLong("lastFailAt", 0).apply();
                Logx.i("自动更新: 安装成功，等系统重启 App 进程接管新版");
            } else {
                // 装失败：把这一版记下来，下一次同版本不再试
                sp.edit().putInt("lastFailCode", info.versionCode)
                        .putLong("lastFailAt", System.currentTimeMillis())
                        .apply();
                // failCount still holds the 0 written after the feed fetch, so the next maybeCheck
                // applies the one-hour step from this lastFailAt.
                Logx.e("自动更新: 静默安装失败（v" + info.versionCode + "），本版本不再重试，24 小时后退回检查循环");
            }
        } else {
            Logx.i("自动更新: 无 root，走通知引导安装");
            notifyDownloaded(ctx, info, apk);
        }
    }

    private static void markFail(SharedPreferences sp, String reason) {
        // Stamps the time and adds one to the stored count; together these choose the next backoff
        // step in maybeCheck.
        sp.edit().putLong("lastFailAt", System.currentTimeMillis())
                .putInt("failCount", sp.getInt("failCount", 0) + 1)
                .apply();
        Logx.e("自动更新: " + reason + "，进入退避");
    }

    /** 无 root 引导：下完发通知，点开进设置页。 */
    private static final int NOTIFY_ID = 1002;

    /**
     * Posts under the fixed id 1002, so a later download notice replaces the earlier one instead
     * of stacking. Any failure to build or post the notice is only logged.
     */
    private static void notifyDownloaded(Context ctx, Updater.Info info, File apk) {
        try {
            android.content.Intent open = new android.content.Intent(
                    ctx, SettingsActivity.class);
            open.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on;
            // FLAG_UPDATE_CURRENT reuses any existing request-code-0 PendingIntent with this
            // intent.
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
                    ctx, 0, open,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            | android.app.PendingIntent.FLAG_IMMUTABLE);

            // Goes to the low-importance channel registered at app start; the notes line is
            // appended only when the feed supplied non-empty notes.
            android.app.Notification n = new NotificationCompat.Builder(ctx, App.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("CarLink 新版本 " + info.tag + " 已下载")
                    .setContentText("点开设置页 → 检查更新 → 下载并安装")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("新版本 " + info.tag + " 已下载完成。"
                            + (info.notes == null || info.notes.isEmpty() ? "" : "\n" + info.notes)))
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();

            android.app.NotificationManager nm =
                    (android.app.NotificationManager) ctx.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, n);
            Logx.i("自动更新: 新版已下载（无 root），已发通知");
        } catch (Throwable t) {
            Logx.e("自动更新: 发通知失败 ", t);
        }
    }

    private static boolean networkUp(Context ctx) {
        try {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            // 拿不到活动网络时按有网处理，只有明确未连接才返回 false
            return ni == null || ni.isConnected();
        } catch (Throwable t) {
            return true;   // 拿不到网络状态就当作有网
        }
    }

    /** 重置检查计时。 */
    public static void resetTimer(Context ctx) {
        // Clears only the throttle stamp; a recorded lastFailAt still enforces its backoff on the
        // next maybeCheck.
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putLong("lastCheckAt", 0).apply();
        } catch (Throwable ignored) {}
    }
}
