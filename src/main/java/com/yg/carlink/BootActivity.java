/*
 * Invisible startup activity: reads the launch mode extra, reconciles the saved config, then
 * starts the foreground service, the overlay and the root daemon before finishing. A boot launch
 * clears a user stop; any other launch honours the stop and exits early. Overlay and daemon work
 * run on their own threads so onCreate reaches finish without waiting on them.
 */
package com.yg.carlink;

import android.app.Activity;
import android.os.Bundle;

/**
 * 自启入口 Activity：起来后拉起前台服务、悬浮窗和 root daemon，
 * 然后立刻 finish，没有可见界面。
 *
 * 触发场景：
 *   1) EXTRA_MODE=boot（开机）—— 重置 userStopped，按开机即跑处理；
 *   2) 其他（守护拉回）—— userStopped=true 时跳过，尊重用户的"停止"。
 */
public class BootActivity extends Activity {

    /** 启动模式：开机自启 / 守护拉回。从 Intent extra 里读，缺省按守护拉回处理。 */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_BOOT = "boot";

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String mode = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_MODE);
        // A missing intent or extra gives null, which matches nothing, so such launches take the
        // non-boot path.
        boolean isBoot = MODE_BOOT.equals(mode);
        Logx.i("BootActivity: 自启入口触发"
                + (isBoot ? "（开机）" : "（守护拉回）"));

        Config cfg = Config.load(this);
        if (isBoot) {
            // 开机基线：重置手动停止标志
            if (cfg.userStopped) {
                cfg.userStopped = false;
                // Clearing the stop also turns the master switch back on, so the restore step
                // below has nothing to change for it.
                cfg.enabled = true;
                cfg.save(this);
                Logx.i("BootActivity: 开机，重置手动停止标志");
            }
        } else if (cfg.userStopped) {
            // 守护拉回：用户主动停了，不再拉回。
            Logx.i("BootActivity: 用户已手动停止，跳过自启");
            finish();
            return;
        }

        // Both switches are forced on for every launch that gets this far; the config is written
        // once, and only if either switch changed.
        boolean changed = false;
        if (!cfg.enabled) { cfg.enabled = true; changed = true;
            Logx.i("BootActivity: 恢复总开关为启用"); }
        if (!cfg.overlayEnabled) { cfg.overlayEnabled = true; changed = true;
            Logx.i("BootActivity: 恢复悬浮窗开关为启用"); }
        if (changed) cfg.save(this);

        LinkService.startSelf(this);
        if (cfg.overlayEnabled) {
            new Thread(new Runnable() {
                @Override public void run() {
                    OverlayService.ensurePermissionAndShow(BootActivity.this);
                }
            }, "carlink-boot-overlay").start();
        }

        // 有 root 且 daemon 没在跑 → 起一个 daemon
        new Thread(new Runnable() {
            @Override public void run() {
                if (RootShell.isRoot() && !RootDaemon.isRuntimeDaemonRunning()) {
                    RootDaemon.startRuntimeDaemon();
                }
            }
        }, "carlink-boot-daemon").start();

        // 立刻 finish
        finish();
    }
}
