package com.yg.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/** The settings screen's update and the background update from the guard loop. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final Signature SIGNED = new Signature("0a0b0c");

    private Application app;
    private StubServer server;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh(true);
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.serve(app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{SIGNED};
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.killDaemon();
    }

    /** Publishes version 29 on the update source, as an APK of package pkg signed like the app. */
    private void publish(String pkg) throws Exception {
        File files = new File("target/stub-files");
        Files.write(new File(files, "update.json").toPath(),
                "{\"versionCode\":29,\"versionName\":\"1.28\",\"apk\":\"CarLink-v29.apk\",\"notes\":\"修复重连\"}".getBytes("UTF-8"));
        Files.write(new File(files, "CarLink-v29.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = new Signature[]{SIGNED};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(app.getFilesDir(), "update/CarLink-v29.apk").getAbsolutePath(), archive);
    }

    private String checkAndInstall() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView result = settings.findViewById(R.id.tvUpdateResult);
        settings.findViewById(R.id.btnCheckUpdate).performClick();
        TestSupport.waitFor(() -> result.getText().toString().startsWith("发现新版本 v29 (1.28)"));
        settings.findViewById(R.id.btnInstallUpdate).performClick();
        TestSupport.waitFor(() -> !result.getText().toString().startsWith("正在下载"));
        return result.getText().toString();
    }

    @Test
    public void settingsSaveAndInstallTheNewerVersionWithRoot() throws Exception {
        publish(app.getPackageName());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.etToken)).setText("tok2");
        settings.findViewById(R.id.swAutoLogUpload).performClick();
        settings.findViewById(R.id.btnSaveSettings).performClick();
        Config c = Config.load(app);
        assertEquals("tok2", c.giteeToken);
        assertTrue(c.autoLogUpload);
        assertEquals(server.base() + "/owner/carlink/raw/master/update.json", c.updateUrl);

        assertEquals("已静默安装完成，重新打开 App 即可", checkAndInstall());
        assertTrue(new File(app.getFilesDir(), "update/CarLink-v29.apk").isFile());
        assertTrue(TestSupport.calls().contains("pm install -r "));
    }

    @Test
    public void withoutRootTheSystemInstallerIsAskedAndAForeignPackageIsRejected() throws Exception {
        TestSupport.fresh(false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        publish(app.getPackageName());
        assertEquals("已发起系统安装，请在弹出的界面确认", checkAndInstall());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.yg.carlink.fileprovider", install.getData().getAuthority());

        publish("com.other.app");
        assertEquals("更新包的包名或签名与当前 App 不一致，已拒绝安装", checkAndInstall());
    }

    private ServiceController<LinkService> guardWithAutoUpdate() {
        Config c = Config.load(app);
        c.enabled = true;
        c.autoUpdate = true;
        c.save(app);
        ServiceController<LinkService> svc = Robolectric.buildService(LinkService.class).create();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return svc;
    }

    @Test
    public void guardLoopInstallsTheUpdateSilentlyWithRoot() throws Exception {
        publish(app.getPackageName());
        ServiceController<LinkService> svc = guardWithAutoUpdate();
        TestSupport.waitFor(() -> Logx.dump().contains("自动更新: 安装成功"));
        svc.destroy();
    }

    @Test
    public void guardLoopNotifiesWithoutRoot() throws Exception {
        TestSupport.fresh(false);
        publish(app.getPackageName());
        ServiceController<LinkService> svc = guardWithAutoUpdate();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(1002) != null);
        Notification n = shadowOf(nm).getNotification(1002);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        svc.destroy();
    }

    @Test
    public void failedChecksBackOff() throws Exception {
        Config c = Config.load(app);
        c.enabled = true;
        c.autoUpdate = true;
        c.save(app);
        SharedPreferences sp = app.getSharedPreferences("carlink_auto_update", Context.MODE_PRIVATE);
        AutoUpdater.maybeCheck(app);   // no update.json: the check fails
        TestSupport.waitFor(() -> sp.getInt("failCount", 0) == 1);
        long failedAt = sp.getLong("lastFailAt", 0);

        // two failures back off 6 hours, even when the hourly check is due
        sp.edit().putInt("failCount", 2).putLong("lastCheckAt", failedAt - 2 * 3600_000L).commit();
        AutoUpdater.maybeCheck(app);
        assertEquals(failedAt - 2 * 3600_000L, sp.getLong("lastCheckAt", 0));
        assertTrue(Logx.dump().contains("上次失败还在退避期"));

        sp.edit().putLong("lastFailAt", failedAt - 7 * 3600_000L).putLong("lastCheckAt", failedAt - 8 * 3600_000L).commit();
        AutoUpdater.maybeCheck(app);
        assertTrue(sp.getLong("lastCheckAt", 0) >= failedAt);
        TestSupport.waitFor(() -> sp.getInt("failCount", 0) == 3);
    }
}
