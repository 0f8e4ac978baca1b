package com.yg.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Root jobs through the device stand-in, and the missing-root path. */
@RunWith(RobolectricTestRunner.class)
public class RootTest {

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh(true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.killDaemon();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void openChecked(String rootText) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnRoot).performClick();
        assertEquals("正在检测 root…", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> text(R.id.tvRootState).equals(rootText));
    }

    private AlertDialog waitDialog(String title) throws Exception {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String pid() throws Exception {
        return new String(Files.readAllBytes(TestSupport.device("data/local/tmp/carlink_daemon.pid").toPath())).trim();
    }

    @Test
    public void rootCheckAndDaemonInstall() throws Exception {
        openChecked("root: 可用");
        assertEquals("守护进程: 未运行；开机脚本: 未安装", text(R.id.tvDaemonState));

        main.findViewById(R.id.btnDaemon).performClick();
        String msg = shadowOf(waitDialog("开机守护")).getMessage().toString();
        assertTrue(msg, msg.contains("开机脚本：已写入 /su/su.d/99carlink.sh"));
        assertTrue(msg.contains("常驻守护进程：已启动"));
        File boot = TestSupport.device("su/su.d/99carlink.sh");
        assertTrue(boot.canExecute());
        assertTrue(new String(Files.readAllBytes(boot.toPath())).contains("BootActivity -e mode boot"));
        String pid = pid();
        assertTrue(new File("/proc/" + pid).exists());
        assertTrue(text(R.id.tvDaemonState).startsWith("守护进程: 运行中 (pid " + pid + ")"));

        // already running: nothing new is started; the loop revives without a mode, so a stop is respected
        assertTrue(RootDaemon.startRuntimeDaemon());
        assertEquals(pid, pid());
        String loop = new String(Files.readAllBytes(TestSupport.device("data/local/tmp/carlink_daemon.sh").toPath()));
        assertTrue(loop.contains("am start -n com.yg.carlink/.BootActivity >/dev/null"));
    }

    @Test
    public void systemAppCopiesTheApkAndOffersAReboot() throws Exception {
        File apk = TestSupport.device("data/app/com.yg.carlink-1/base.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        openChecked("root: 可用");
        main.findViewById(R.id.btnSystem).performClick();
        waitDialog("转系统应用").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = waitDialog("复制完成");
        assertTrue(TestSupport.device("system/priv-app/CarLink/CarLink.apk").isFile());
        assertTrue(Config.load(app).overlayEnabled);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> {
            try { return TestSupport.calls().contains("reboot"); } catch (Exception e) { return false; }
        });
    }

    @Test
    public void fixIconShowsThePmResult() throws Exception {
        openChecked("root: 可用");
        main.findViewById(R.id.btnFixIcon).performClick();
        String msg = shadowOf(waitDialog("修复图标结果")).getMessage().toString();
        assertTrue(msg.startsWith("已重新启用桌面入口"));
        assertTrue(TestSupport.calls().contains("pm enable com.yg.carlink/.MainActivity"));
    }

    @Test
    public void withoutRootTheButtonsSaySoAndNothingRuns() throws Exception {
        TestSupport.fresh(false);
        openChecked("root: 不可用");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));   // the screen's refresh keeps it
        assertEquals("root: 不可用", text(R.id.tvRootState));
        assertEquals("守护进程: 需要 root", text(R.id.tvDaemonState));
        main.findViewById(R.id.btnDaemon).performClick();
        assertEquals("没有 root，先点「检测 root」", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnSystem).performClick();
        assertEquals("没有 root，先点「检测 root」", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnFixIcon).performClick();
        assertEquals("需要 root", shadowOf(waitDialog("修复图标结果")).getMessage().toString());
        assertEquals("", TestSupport.calls());
        assertNull(RootDaemon.installedBootPath());
    }

    @Test
    public void serviceStartRunsRootKeepAliveAndSchedulesTheJob() throws Exception {
        ServiceController<LinkService> svc = Robolectric.buildService(LinkService.class).create();
        TestSupport.waitFor(() -> TestSupport.device("data/local/tmp/carlink_daemon.pid").isFile());
        String calls = TestSupport.calls();
        assertTrue(calls.contains("dumpsys deviceidle whitelist +com.yg.carlink"));
        assertTrue(calls.contains("pm grant com.yg.carlink android.permission.ACCESS_FINE_LOCATION"));
        assertTrue(calls.contains("appops set com.yg.carlink SYSTEM_ALERT_WINDOW allow"));
        assertTrue(TestSupport.device("su/su.d/99carlink.sh").isFile());
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
        svc.destroy();
    }

    @Test
    public void keepAliveJobStartsTheServiceOnlyWhenItShouldRun() {
        KeepAliveJobService job = Robolectric.buildService(KeepAliveJobService.class).create().get();
        Config c = Config.load(app);
        c.enabled = true;
        c.userStopped = true;
        c.save(app);
        assertFalse(job.onStartJob(null));
        assertNull(shadowOf(app).getNextStartedService());

        c.userStopped = false;
        c.save(app);
        job.onStartJob(null);
        assertEquals(LinkService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }
}
