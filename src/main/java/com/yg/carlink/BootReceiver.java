/*
 * Responds to the broadcasts routed here by launching the app after a delay. It reads the config
 * first and skips only when the app is neither enabled nor stopped by the user. A worker thread
 * sleeps six seconds, then starts BootActivity in boot mode and also asks LinkService to start.
 * With root, it falls back to an am start command when startActivity threw.
 */
package com.yg.carlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 自启广播接收者。延迟后先 startActivity(BootActivity)，再兜底 startService；
 * Activity 没起来且有 root 时再用 am start 兜底。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        Logx.i("BootReceiver: " + action);

        // Defaults to launching, so a config read that throws still lets startup go ahead.
        boolean go = true;
        // 手动停止(userStopped)的开机照样拉起，由 BootActivity 重置；从没启用过的才跳过
        try { Config c = Config.load(context); go = c.enabled || c.userStopped; }
        catch (Throwable e) { Logx.e("BootReceiver 读配置失败(按启用处理): ", e); }
        if (!go) { Logx.i("配置为停用，跳过自启"); return; }

        // 用 application context，开线程延迟 6 秒再拉起
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                // An interrupt only cuts the wait short; the launch steps below still run.
                try { Thread.sleep(6000); } catch (InterruptedException ignored) {}
                boolean activityStarted = false;
                try {
                    // 用 NEW_TASK 拉起 BootActivity，它起来后自己 finish。
                    // mode=boot 告诉它这是开机（重置手动停止标志）。
                    Intent boot = new Intent(app, BootActivity.class);
                    boot.putExtra(BootActivity.EXTRA_MODE, BootActivity.MODE_BOOT);
                    boot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    app.startActivity(boot);
                    // Set only when startActivity returned without throwing; it does not confirm
                    // that the activity appeared.
                    activityStarted = true;
                    Logx.i("BootReceiver: 已启动 BootActivity");
                } catch (Throwable t) {
                    Logx.e("BootReceiver: startActivity 失败 ", t);
                }
                // 不论 Activity 起没起，都兜底起一次 Service
                LinkService.startSelf(app);
                // root 兜底：am start
                if (!activityStarted && RootShell.isRoot()) {
                    // The shell command passes the same mode=boot extra as the intent above, so
                    // BootActivity treats it as a boot launch.
                    RootShell.exec("am start -n "
                            + app.getPackageName() + "/.BootActivity"
                            + " -e mode boot", 12000);
                    Logx.i("BootReceiver: root am start 兜底");
                }
            }
        }, "carlink-boot").start();
    }
}
