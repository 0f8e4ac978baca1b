/*
 * On each broadcast, reloads Config and does nothing when the helper is disabled or was stopped by
 * the user. Otherwise it restarts LinkService when the static running flag is false, or when
 * lastTickAt is more than ten minutes old. Both fields are read directly from LinkService.
 */
package com.yg.carlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 看门狗：收到广播后确保 LinkService 存活，且循环没卡死。
 *
 * 不与用户意图对抗：
 *   - 用户手动停止(userStopped)：什么都不做，不拉起。
 *   - 关闭助手(enabled=false)：什么都不做。
 *   - 服务不在运行：经 BootActivity 拉起，并直接启动服务（有 root 时再经 root 启动一次）。
 *   - 服务在运行但超过 10 分钟没有循环心跳：先停掉再重新启动。
 */
public class WatchdogReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.yg.carlink.WATCHDOG";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Config cfg = Config.load(ctx);
        if (!cfg.enabled) return;
        if (cfg.userStopped) return; // 用户手动停的，绝不拉起

        if (!LinkService.running) {
            Logx.e("看门狗：服务不在运行，重新拉起");
            // 经 BootActivity 从前台拉起服务
            try {
                ctx.startActivity(new Intent(ctx, BootActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            } catch (Throwable t) {
                Logx.e("看门狗：启动 BootActivity 失败 ", t);
            }
            LinkService.startSelf(ctx);
            // The root start is an extra attempt made only when root is available.
            if (RootShell.isRoot()) RootShell.startServiceViaRoot(ctx.getPackageName(), LinkService.class.getName());
        } else if (LinkService.lastTickAt > 0
                && System.currentTimeMillis() - LinkService.lastTickAt > 10 * 60 * 1000L) {
            // A lastTickAt of zero means no tick has been recorded yet and never triggers a
            // restart. The limit is 10 × 60 × 1000 = 600,000 ms.
            Logx.e("看门狗：循环疑似卡死，重启服务");
            // 先停掉卡死的服务，再重新启动；不用 stopSelfStatic，它的 ACTION_STOP 会记成用户手动停止
            ctx.stopService(new Intent(ctx, LinkService.class));
            LinkService.startSelf(ctx);
        }
    }
}
