package com.yg.carlink;

import android.content.Context;

/**
 * root 守护：su.d 开机脚本、常驻拉活进程、转系统应用、修复图标。全部经 RootShell 执行。
 */
public final class RootDaemon {

    private static final String PKG = BuildConfig.APPLICATION_ID;
    /** SuperSU 开机时执行 /su/su.d/ 下的脚本 */
    private static final String BOOT_SCRIPT = "/su/su.d/99carlink.sh";
    private static final String PID_FILE = "/data/local/tmp/carlink_daemon.pid";
    private static final String SYSTEM_DIR = "/system/priv-app/CarLink";

    private RootDaemon() {}

    /** 常驻循环：每 20 秒看一次 App 进程，没了就经 BootActivity（拉回模式）拉起 */
    private static final String LOOP =
            "while true; do sleep 20; pidof " + PKG + " >/dev/null 2>&1 || am start -n " + PKG + "/.BootActivity >/dev/null 2>&1; done";

    public static String installBootScript(Context ctx) {
        if (!RootShell.isRoot()) return "需要 root";
        String script = "#!/system/bin/sh\n"
                + "# CarLink 开机脚本：等系统起来后按开机模式拉起 App，并启动常驻守护\n"
                + "(\n"
                + "  while [ \"$(getprop sys.boot_completed)\" != \"1\" ]; do sleep 2; done\n"
                + "  sleep 8\n"
                + "  am start -n " + PKG + "/.BootActivity -e mode boot\n"
                + "  nohup sh -c '" + LOOP + "' >/dev/null 2>&1 </dev/null &\n"
                + "  echo $! > " + PID_FILE + "\n"
                + ") &\n";
        RootShell.exec("mkdir -p /su/su.d");
        RootShell.Result r = RootShell.writeFile(BOOT_SCRIPT, script, "0.0", "755");
        if (RootShell.fileExists(BOOT_SCRIPT)) {
            Logx.i("开机脚本已写入 " + BOOT_SCRIPT);
            return "已写入 " + BOOT_SCRIPT;
        }
        return "写入失败: " + r.out.trim() + r.err.trim();
    }

    public static String installedBootPath() {
        return RootShell.fileExists(BOOT_SCRIPT) ? BOOT_SCRIPT : null;
    }

    /** 起常驻守护进程（已在跑就不再起），返回之后是否在跑 */
    public static boolean startRuntimeDaemon() {
        if (!RootShell.isRoot()) return false;
        if (isRuntimeDaemonRunning()) {
            Logx.i("常驻守护已在运行，不重复启动");
            return true;
        }
        RootShell.runScript("carlink_daemon.sh",
                "nohup sh -c '" + LOOP + "' >/dev/null 2>&1 </dev/null &\necho $! > " + PID_FILE + "\n", 15000);
        boolean ok = isRuntimeDaemonRunning();
        Logx.i("常驻守护启动: " + (ok ? "成功" : "失败"));
        return ok;
    }

    public static boolean isRuntimeDaemonRunning() {
        return daemonPid() != null;
    }

    /** pid 文件里记的进程还活着就返回 pid，否则 null */
    private static String daemonPid() {
        String out = RootShell.exec("p=$(cat " + PID_FILE + " 2>/dev/null); [ -n \"$p\" ] && kill -0 $p 2>/dev/null && echo $p").out.trim();
        return out.matches("\\d+") ? out : null;
    }

    public static String status() {
        String pid = daemonPid();
        String boot = installedBootPath();
        return "守护进程: " + (pid != null ? "运行中 (pid " + pid + ")" : "未运行")
                + "；开机脚本: " + (boot != null ? boot : "未安装");
    }

    /** 把已安装的 APK 复制到 /system/priv-app/CarLink/ */
    public static String copyToSystem() {
        if (!RootShell.isRoot()) return "需要 root";
        String apk = "";
        for (String line : RootShell.exec("pm path " + PKG).out.split("\n")) {
            if (line.trim().startsWith("package:")) { apk = line.trim().substring(8); break; }
        }
        if (apk.isEmpty()) return "找不到已安装的 APK（pm path 没有结果）";
        String dest = SYSTEM_DIR + "/CarLink.apk";
        RootShell.Result r = RootShell.exec("mount -o rw,remount /system 2>/dev/null || mount -o rw,remount / 2>/dev/null; "
                + "mkdir -p " + SYSTEM_DIR + " && cp -f " + apk + " " + dest
                + " && chmod 755 " + SYSTEM_DIR + " && chmod 644 " + dest
                + " && cmp " + apk + " " + dest + " && ls -l " + dest, 60000);
        if (r.ok() && r.out.contains("CarLink.apk")) {
            Logx.i("已复制到系统分区: " + dest);
            return "已复制到 " + dest;
        }
        return "复制失败: " + r.out.trim() + " " + r.err.trim();
    }

    public static void rebootNow() {
        Logx.i("root 重启设备");
        RootShell.exec("reboot");
    }

    /** 重新启用包和启动入口，让桌面图标回来 */
    public static String fixIcon() {
        if (!RootShell.isRoot()) return "需要 root";
        RootShell.Result r = RootShell.exec("pm enable " + PKG + "; pm enable " + PKG + "/.MainActivity");
        return (r.ok() ? "已重新启用桌面入口\n" : "修复失败\n") + r.out.trim() + r.err.trim();
    }
}
