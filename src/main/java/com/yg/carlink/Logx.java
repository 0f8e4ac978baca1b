/*
 * Collects the app's diagnostic log lines and builds troubleshooting reports from them. Each call
 * to i or e goes to logcat, into a bounded in-memory deque, and to a single-thread executor that
 * appends the line to a size-rotated file in filesDir. init must run before anything reaches disk;
 * until then lines stay in memory and logcat only. reportText combines device info, saved config,
 * LinkService and OverlayService state, auto-update preferences and the memory buffer. In deep
 * mode with root it also adds shell output, and exportReport writes the result to a UTF-8 text
 * file.
 */
package com.yg.carlink;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Logx —— 排障日志中枢。进程内存中保留最近 800 条；
 * 每条同时落盘到 filesDir/carlink.log（超过 512KB 自动轮转一次）。
 */
public final class Logx {

    private static final String TAG = "CarLink";
    /**
     * Cap on BUF; once it is exceeded the oldest line is evicted, so the buffer holds at most 800
     * lines.
     */
    private static final int MAX = 800;

    /** 落盘文件轮转阈值：超过则把当前文件改名为 .1（覆盖式），最多留两份 */
    private static final long FILE_MAX = 512 * 1024;

    /**
     * Only touched inside synchronized static methods, so every access shares the class lock.
     */
    private static final ArrayDeque<String> BUF = new ArrayDeque<>();
    /** 内存缓冲用：只到时分秒 */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /** 落盘用：带日期 */
    private static final SimpleDateFormat FILE_FMT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Null until init succeeds; appendFile reads it once per line and drops the disk write while
     * it is null.
     */
    private static volatile File logFile;
    /** 当前落盘文件已写入的字节数 */
    private static volatile long written = 0L;
    /** 落盘串行单线程 */
    private static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Used only for the report's generation-time header.
     */
    private static final SimpleDateFormat FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private Logx() {}

    /**
     * 初始化落盘文件。
     */
    public static void init(Context ctx) {
        // At startup a file over 524288 bytes (512 * 1024) is moved to carlink.log.1, or deleted
        // if the rename fails, so writing resumes on an empty file. Any exception leaves logFile
        // unset and disables disk logging.
        try {
            File dir = ctx.getFilesDir();
            File f = new File(dir, "carlink.log");
            if (f.length() > FILE_MAX) {
                File old = new File(dir, "carlink.log.1");
                if (old.exists()) old.delete();
                if (!f.renameTo(old)) f.delete(); // 改名失败则直接删除
                f = new File(dir, "carlink.log");
            }
            logFile = f;
            // After rotation the file no longer exists and length() is 0, so the byte count
            // restarts; otherwise it continues from the existing size.
            written = f.length();
        } catch (Throwable ignored) { }
    }

    public static void i(String msg) { add(false, msg, null); }

    public static void e(String msg) { add(true, msg, null); }

    public static void e(String msg, Throwable t) { add(true, msg, t); }

    /**
     * Synchronized so buffer order and the order of tasks handed to the single IO thread both
     * match call order. The Throwable reaches only logcat, not the buffer or the file. Error lines
     * carry a " ! " marker after the timestamp.
     */
    private static synchronized void add(boolean err, String msg, Throwable t) {
        String shortLine = FMT.format(new Date()) + (err ? " ! " : " ") + msg;
        if (err) {
            Log.e(TAG, msg, t);
        } else {
            Log.i(TAG, msg);
        }
        BUF.addLast(shortLine);
        while (BUF.size() > MAX) BUF.removeFirst();
        appendFile(FILE_FMT.format(new Date()) + (err ? " ! " : " ") + msg);
    }

    /**
     * Rotation is checked before each write, so a file can pass FILE_MAX by at most one line.
     * Example: if written is 524290, the file is renamed to .1, the counter resets to 0, and the
     * line starts a new file, which append mode creates.
     */
    private static void appendFile(String line) {
        File f = logFile;
        if (f == null) return;
        try {
            IO.execute(() -> {
                try {
                    if (written > FILE_MAX) {
                        File old = new File(f.getParentFile(), f.getName() + ".1");
                        if (old.exists()) old.delete();
                        if (!f.renameTo(old)) f.delete();
                        written = 0L;
                    }
                    try (FileOutputStream fos = new FileOutputStream(f, true)) {
                        // Counted in UTF-8 bytes, so each Chinese character adds 3 to written.
                        byte[] b = (line + "\n").getBytes("UTF-8");
                        fos.write(b);
                        written += b.length;
                    }
                } catch (Throwable ignored) { }
            });
        } catch (Throwable ignored) { }
    }

    /** 导出当前缓冲区为纯文本 */
    public static synchronized String dump() {
        // Oldest line first, each ending in a newline; an empty buffer yields "".
        StringBuilder sb = new StringBuilder();
        for (String s : BUF) sb.append(s).append('\n');
        return sb.toString();
    }

    /** 取最近 N 行 */
    public static synchronized String tail(int n) {
        // Example: 800 buffered lines and n = 10 give skip = 790, so the last 10 lines are
        // returned. If n exceeds the size, skip is 0 and the whole buffer comes back.
        if (n <= 0) return "";
        int sz = BUF.size();
        int skip = Math.max(0, sz - n);
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        for (String s : BUF) {
            if (idx++ >= skip) sb.append(s).append('\n');
        }
        return sb.toString();
    }

    /** 清空缓冲区 */
    public static synchronized void clear() {
        BUF.clear();
    }

    // ==================== 诊断报告导出（对外分享 / root 深度） ====================

    /**
     * 生成完整诊断报告：环境、配置、运行状态、日志缓冲；root 下再补充
     * dumpsys wifi / bluetooth_manager 关键片段、进程与网络信息。
     */
    public static String reportText(Context ctx, boolean deep) {
        StringBuilder b = new StringBuilder();
        b.append("===== CarLink 排障报告 =====\n");
        b.append("生成时间: ").append(FULL.format(new Date())).append('\n');
        b.append("App: ").append(appVersion(ctx)).append('\n');
        b.append("设备: ").append(android.os.Build.MANUFACTURER).append(' ')
                .append(android.os.Build.MODEL).append(" (").append(android.os.Build.DEVICE).append(")\n");
        b.append("系统: Android ").append(android.os.Build.VERSION.RELEASE)
                .append(" / API ").append(android.os.Build.VERSION.SDK_INT)
                .append(" / ").append(android.os.Build.DISPLAY).append('\n');
        b.append("root: ").append(RootShell.isRoot() ? "可用" : "不可用").append("\n\n");

        b.append("----- 配置 -----\n");
        Config c = Config.load(ctx);
        b.append("目标 SSID: ").append(c.ssid).append('\n');
        // Only the password length is reported, never its value.
        b.append("密码: ").append(c.psk == null || c.psk.isEmpty() ? "<空>" : "***(长度 " + c.psk.length() + ")").append('\n');
        b.append("加密方式: ").append(c.keyMgmt).append('\n');
        b.append("目标蓝牙 MAC: ").append(c.btMac).append('\n');
        b.append("目标蓝牙名: ").append(c.btName).append('\n');
        // Integer division truncates, so 1500 ms shows as 1 second.
        b.append("轮询间隔: ").append(c.intervalMs / 1000).append(" 秒\n");
        b.append("总开关: ").append(c.enabled).append('\n');
        b.append("ROOT 直写 WiFi: ").append(c.useRootWifi).append('\n');
        b.append("失败重启射频: ").append(c.toggleRadioOnFail).append('\n');
        b.append("悬浮窗: ").append(c.overlayEnabled).append('\n');
        b.append("配色: ").append(c.themeIndex).append("\n\n");

        b.append("----- 运行状态 -----\n");
        b.append("LinkService.running: ").append(LinkService.running).append('\n');
        b.append("WiFi: ").append(LinkService.statusWifi).append("  ok=").append(LinkService.wifiOk).append('\n');
        b.append("蓝牙: ").append(LinkService.statusBt).append("  ok=").append(LinkService.btOk).append('\n');
        // A value of 0 means no tick has been recorded and is shown as "-".
        b.append("上个 tick: ").append(LinkService.lastTickAt == 0 ? "-"
                : ((System.currentTimeMillis() - LinkService.lastTickAt) / 1000) + " 秒前").append('\n');
        b.append("悬浮窗显示中: ").append(OverlayService.showing).append('\n');
        if (RootShell.isRoot()) {
            b.append("守护: ").append(RootDaemon.status()).append('\n');
        }
        b.append('\n');

        // 自动更新（上次检查 / 是否启用 / 已下载待安装 / 退避中）
        b.append("----- 自动更新 -----\n");
        b.append("开关: ").append(c.autoUpdate ? "开" : "关").append('\n');
        try {
            android.content.SharedPreferences pu =
                    ctx.getSharedPreferences("carlink_auto_update", Context.MODE_PRIVATE);
            long lastCheck = pu.getLong("lastCheckAt", 0);
            long lastFail = pu.getLong("lastFailAt", 0);
            // The default -1 means the "failed version" line below appears only when a positive
            // code was stored.
            int failCode = pu.getInt("lastFailCode", -1);
            long now = System.currentTimeMillis();
            b.append("上次检查: ").append(lastCheck == 0 ? "从未" : ago(now - lastCheck)).append('\n');
            // The failure line is shown only when the last failure came after the last successful
            // check.
            if (lastFail > lastCheck) {
                b.append("上次失败: ").append(ago(now - lastFail)).append("（退避中，24小时/失败）\n");
            }
            if (failCode > 0) {
                b.append("安装失败版本: v").append(failCode).append("（不再自动重试该版）\n");
            }
            java.io.File upd = new java.io.File(ctx.getFilesDir(), "update");
            if (upd.isDirectory()) {
                java.io.File[] files = upd.listFiles();
                // A null listing and an empty directory both report nothing downloaded; sizes are
                // truncated to whole KB.
                if (files != null && files.length > 0) {
                    for (java.io.File f : files) {
                        b.append("已下载: ").append(f.getName()).append(' ')
                                .append(f.length() / 1024).append("KB").append('\n');
                    }
                } else {
                    b.append("已下载: 无\n");
                }
            } else {
                b.append("已下载: 无\n");
            }
        } catch (Throwable t) {
            // Any error while reading preferences or files is written into the report instead of
            // aborting it.
            b.append("读取失败: ").append(t).append('\n');
        }
        b.append('\n');

        b.append("----- 日志缓冲 -----\n");
        b.append(dump());

        // Needs both the deep flag and root. Each command has its own timeout in milliseconds, and
        // the two full dumpsys outputs are cut by head to 60 and 150 lines.
        if (deep && RootShell.isRoot()) {
            // root 下追加 dumpsys / ip / 进程信息，每条命令带超时
            b.append("\n----- 蓝牙 Profile 服务（本机蓝牙栈支持哪些角色）-----\n");
            b.append(RootShell.exec("dumpsys bluetooth_manager 2>/dev/null | grep -E 'Profile:|Bonded devices:|Enable log'", 12000).out);
            b.append("\n----- 蓝牙已配对设备的 UUID（判断音源/音汇角色用）-----\n");
            b.append(RootShell.exec("dumpsys bluetooth_manager 2>/dev/null | grep -A8 'Bonded devices:'", 12000).out);
            b.append("\n----- dumpsys wifi (前 60 行) -----\n");
            b.append(head(RootShell.exec("dumpsys wifi 2>/dev/null", 15000).out, 60));
            b.append("\n----- dumpsys bluetooth_manager (前 150 行) -----\n");
            b.append(head(RootShell.exec("dumpsys bluetooth_manager 2>/dev/null", 15000).out, 150));
            b.append("\n----- ip addr -----\n");
            b.append(RootShell.exec("ip -4 addr 2>/dev/null", 8000).out);
            b.append("\n----- 进程 -----\n");
            b.append(RootShell.exec("pidof com.yg.carlink; cat /data/local/tmp/carlink_daemon.pid 2>/dev/null", 8000).out);
        }
        return b.toString();
    }

    /** 把报告写到外部 files/logs/ 下（不可用时退回 cacheDir），返回文件（失败 null）。 */
    public static java.io.File exportReport(Context ctx, boolean deep) {
        String text = reportText(ctx, deep);
        if (text == null) return null;
        java.io.File dir = ctx.getExternalFilesDir("logs");
        // External logs directory first, then cacheDir if external storage is unavailable.
        if (dir == null) dir = ctx.getCacheDir();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The name has one-second precision, so two exports in the same second write to the same
        // file, and the second one replaces the first.
        String name = "CarLink-log-" +
                new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US).format(new Date()) + ".txt";
        java.io.File out = new java.io.File(dir, name);
        java.io.Writer w = null;
        try {
            w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(out), "UTF-8");
            w.write(text);
            w.flush();
            Log.i(TAG, "报告已导出: " + out.getAbsolutePath());
            return out;
        } catch (Throwable t) {
            Log.e(TAG, "导出失败", t);
            return null;
        } finally {
            // Closes the writer on success and on failure; errors from close are ignored.
            if (w != null) try { w.close(); } catch (Throwable ignored) { }
        }
    }

    private static String head(String s, int lines) {
        if (s == null) return "";
        // The limit -1 keeps trailing empty strings. Example: "a\nb\n" splits into three parts, so
        // with a limit of 60 the output is "a\nb\n\n".
        String[] arr = s.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        int take = Math.min(lines, arr.length);
        for (int i = 0; i < take; i++) sb.append(arr[i]).append('\n');
        return sb.toString();
    }

    private static String appVersion(Context ctx) {
        try {
            // Any lookup failure returns "?".
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 把毫秒差格式化成中文极简（xx 秒/分/小时/天前） */
    private static String ago(long ms) {
        // Thresholds step from seconds to minutes to hours to days, and every unit is truncated.
        // Example: 5,400,000 ms gives 1 hour 30 minutes ago, and 90,000,000 ms gives 1 day ago.
        if (ms < 60_000) return (ms / 1000) + " 秒前";
        if (ms < 3_600_000) return (ms / 60_000) + " 分前";
        if (ms < 86_400_000) return (ms / 3_600_000) + " 小时" + ((ms % 3_600_000) / 60_000) + " 分前";
        return (ms / 86_400_000) + " 天前";
    }
}
