/*
 * Robolectric tests that run MainActivity as a user would: typing into fields, clicking buttons
 * and switches, answering dialogs and permission requests, then checking the saved Config, toasts,
 * started services and activities, and view state. setUp starts from TestSupport.fresh(true) and
 * grants location, Bluetooth and notification permissions so the screen opens without asking; the
 * permission test denies them again. The helpers idle the main looper after each click and drain
 * the shadow application's queue of started services, so each check sees only the intents that a
 * step produced. tearDown kills the daemon after every test.
 */
package com.yg.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    /**
     * The activity most recently opened by open(); every helper acts on it, so a test that reopens
     * works on the new instance.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.killDaemon();
    }

    private MainActivity open() {
        // setup() runs create, start and resume, so onResume work, such as the first status kick,
        // is done before the test acts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /**
     * Sets the text directly, without key events; the save path trims it, so " CarWifi " is stored
     * as "CarWifi".
     */
    private void type(int id, String s) {
        ((TextView) main.findViewById(id)).setText(s);
    }

    /**
     * Idles after the click so work the click posts has run before any assertion.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Empties the queue so the next nextService() returns an intent started after this point.
     */
    private void drainServices() {
        while (nextService() != null) { }
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void saveArmsTheGuardAndStopEndsIt() {
        open();
        // The MAC is upper-cased on save, and an interval of 7 seconds is stored as 7000 ms.
        type(R.id.etSsid, " CarWifi ");
        type(R.id.etPsk, "secret");
        type(R.id.etBtMac, " aa:bb:cc:dd:ee:ff ");
        type(R.id.etInterval, "7");
        // Selecting WEP sets keyMgmt; the drain after it makes the save's ACTION_START the first
        // intent in the queue.
        main.findViewById(R.id.btnWep).performClick();
        drainServices();
        click(R.id.btnSave);
        Config c = Config.load(app);
        assertTrue(c.enabled);
        assertEquals("CarWifi", c.ssid);
        assertEquals("AA:BB:CC:DD:EE:FF", c.btMac);
        assertEquals("WEP", c.keyMgmt);
        assertEquals(7000L, c.intervalMs);
        assertEquals(LinkService.ACTION_START, nextService().getAction());
        assertEquals("已保存，守护已启动", toast());

        // A job is scheduled first, so the stop can be seen cancelling every pending job.
        KeepAliveJobService.schedule(app);
        drainServices();
        click(R.id.btnStop);
        c = Config.load(app);
        assertFalse(c.enabled);
        assertTrue(c.userStopped);
        assertEquals(LinkService.ACTION_STOP, nextService().getAction());
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertEquals("已停止", ((TextView) main.findViewById(R.id.tvBadge)).getText().toString());
    }

    @Test
    public void saveRulesRejectNoTargetAndClampTheInterval() {
        open();
        // An empty form is refused with a toast and the config stays disabled.
        click(R.id.btnSave);
        assertEquals("请至少填一个 WiFi 或蓝牙目标", toast());
        assertFalse(Config.load(app).enabled);

        type(R.id.etBtName, "Car");
        // Intervals are typed in seconds and clamped: 1 rises to 2000 ms, 9000 falls to 3 600 000
        // ms, and non-numeric text falls back to 5000 ms.
        String[][] cases = {{"1", "2000"}, {"9000", "3600000"}, {"abc", "5000"}};
        for (String[] k : cases) {
            type(R.id.etInterval, k[0]);
            click(R.id.btnSave);
            assertEquals(Long.parseLong(k[1]), Config.load(app).intervalMs);
        }
        // After the last case the field shows the saved 5 seconds, so bad input does not stay on
        // screen.
        assertEquals("5", ((TextView) main.findViewById(R.id.etInterval)).getText().toString());
    }

    @Test
    public void connectNowSavesAndAsksTheServiceForARound() {
        open();
        type(R.id.etSsid, "CarWifi");
        drainServices();
        // Connect now saves the form first, so ACTION_START is queued before ACTION_NOW.
        click(R.id.btnNow);
        assertEquals("CarWifi", Config.load(app).ssid);
        assertEquals(LinkService.ACTION_START, nextService().getAction());
        assertEquals(LinkService.ACTION_NOW, nextService().getAction());
    }

    @Test
    public void liveStatusFollowsTheServiceAndNudgesItWhileALinkIsDown() throws Exception {
        Config c = Config.load(app);
        c.enabled = true;
        c.ssid = "CarWifi";
        c.save(app);
        // These static fields are set before open, so the status refresh shows Wi-Fi up and
        // Bluetooth down.
        LinkService.running = true;
        LinkService.wifiOk = true;
        LinkService.statusWifi = "已连接 CarWifi";
        LinkService.statusBt = "未连接 蓝牙未开启";
        open();
        Logx.i("状态行");
        drainServices();
        // One second of idling lets the refresh copy the static status into the badge, dots and
        // state texts, and the log into tvLog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView badge = main.findViewById(R.id.tvBadge);
        assertEquals("守护中", badge.getText().toString());
        // An enabled config with the service running gives the guarding badge in the success
        // colour on the ok background.
        assertEquals(app.getColor(R.color.md_success), badge.getCurrentTextColor());
        assertEquals(R.drawable.badge_ok, shadowOf(badge.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dot_ok, shadowOf(main.findViewById(R.id.dotWifi).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dot_bad, shadowOf(main.findViewById(R.id.dotBt).getBackground()).getCreatedFromResId());
        assertEquals("已连接 CarWifi", ((TextView) main.findViewById(R.id.tvWifiState)).getText().toString());
        assertEquals("未连接 蓝牙未开启", ((TextView) main.findViewById(R.id.tvBtState)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.tvLog)).getText().toString().contains("状态行"));

        // onResume kicked just now: the next nudge waits 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextService());
        // The wait is 10.5 s of real time, past the 10 s gap; the next refresh, with Bluetooth
        // still down, then sends ACTION_NOW.
        Thread.sleep(10_500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LinkService.ACTION_NOW, nextService().getAction());
    }

    @Test
    public void pickBondedBluetoothFillsTheFormOrShowsHelp() throws Exception {
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        // The name has spaces around it; the list item shows the trimmed name, two spaces and the
        // MAC, and etBtName gets the trimmed name.
        shadowOf(dev).setName(" Car Kit ");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
        open();
        LinearLayout til = main.findViewById(R.id.tilBtMac);
        // The picker button is the last child of tilBtMac, and its dialog is waited for rather
        // than read at once.
        til.getChildAt(til.getChildCount() - 1).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Car Kit  11:22:33:44:55:66", shadowOf(d).getItems()[0].toString());
        shadowOf(d).clickOnItem(0);
        assertEquals("11:22:33:44:55:66", ((TextView) main.findViewById(R.id.etBtMac)).getText().toString());
        assertEquals("Car Kit", ((TextView) main.findViewById(R.id.etBtName)).getText().toString());

        ShadowAlertDialog.reset();
        // With no bonded devices the same button shows a help message in place of a list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        til.getChildAt(til.getChildCount() - 1).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("没有任何已配对设备"));
    }

    /**
     * Opens the export menu and picks an entry; this test class uses 0 to share, 2 to copy to the
     * clipboard and 3 to save to /sdcard/Download.
     */
    private void exportItem(int which) {
        click(R.id.btnExport);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void exportSharesCopiesAndSavesTheLog() throws Exception {
        open();
        Logx.i("导出这一行");
        exportItem(0);
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream is a content URI under the app's
        // FileProvider authority.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.yg.carlink.fileprovider", uri.getAuthority());

        exportItem(2);
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().contains("导出这一行"));

        exportItem(3);
        TestSupport.waitFor(() -> toast().contains("保存"));
        // The toast names the saved file, and its last path segment must exist under the tree that
        // TestSupport.device reads.
        assertTrue(toast(), toast().startsWith("已保存到 /sdcard/Download/CarLink-log-"));
        String name = toast().substring(toast().lastIndexOf('/') + 1);
        assertTrue(TestSupport.device("sdcard/Download/" + name).isFile());
    }

    @Test
    public void saveToSdcardSaysRootIsNeededWithoutRoot() throws Exception {
        // Unlike setUp, fresh(false) makes the save entry report that root is needed.
        TestSupport.fresh(false);
        open();
        exportItem(3);
        TestSupport.waitFor(() -> "保存到 /sdcard 需要 root".equals(toast()));
    }

    @Test
    public void clearLogAndResetOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Config c = Config.load(app);
        c.overlayX = 500;
        c.save(app);
        open();
        TestSupport.settle();   // the root check and overlay threads that open starts log too
        Logx.i("旧日志");
        // Clearing empties Logx and shows a dash in tvLog.
        click(R.id.btnClear);
        assertEquals("", Logx.dump());
        assertEquals("—", ((TextView) main.findViewById(R.id.tvLog)).getText().toString());

        drainServices();
        // Reset writes the default overlayX back, turns the overlay and its switch on, and
        // restarts the capsule by hiding then showing it; the show comes later, so it is polled
        // for.
        click(R.id.btnResetOverlay);
        c = Config.load(app);
        assertEquals(new Config().overlayX, c.overlayX);
        assertTrue(c.overlayEnabled);
        assertTrue(((CompoundButton) main.findViewById(R.id.swOverlay)).isChecked());
        assertEquals(OverlayService.ACTION_HIDE, nextService().getAction());
        TestSupport.waitFor(() -> {
            Intent i = nextService();
            return i != null && OverlayService.ACTION_SHOW.equals(i.getAction());
        });
    }

    @Test
    public void bluetoothSettingsFallsBackToSystemSettings() {
        open();
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), new ResolveInfo());
        click(R.id.btnBtSettings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("此 ROM 没有独立蓝牙设置页，已打开系统设置", toast());

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), new ResolveInfo());
        click(R.id.btnBtSettings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void switchesSaveTheirValues() throws Exception {
        TestSupport.fresh(false);
        // A non-zero lastCheckAt that must read 0 at the end, showing that turning auto-update on
        // resets it.
        app.getSharedPreferences("carlink_auto_update", Context.MODE_PRIVATE).edit().putLong("lastCheckAt", 123).commit();
        open();
        // Without overlay permission the switch still saves true, toasts and asks through
        // startActivityForResult; a cancelled result turns the switch and the config back off.
        click(R.id.swOverlay);
        assertTrue(Config.load(app).overlayEnabled);
        assertEquals("需要「显示在其他应用上层」权限", toast());
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(((CompoundButton) main.findViewById(R.id.swOverlay)).isChecked());
        assertFalse(Config.load(app).overlayEnabled);

        ShadowSettings.setCanDrawOverlays(true);
        drainServices();
        // With permission granted the switch queues ACTION_SHOW.
        click(R.id.swOverlay);
        TestSupport.waitFor(() -> {
            Intent i = nextService();
            return i != null && OverlayService.ACTION_SHOW.equals(i.getAction());
        });

        click(R.id.swAutoZlink);
        click(R.id.swAutoUpdate);
        click(R.id.swOverlayDetail);
        Config c = Config.load(app);
        assertTrue(c.autoOpenZlink);
        assertTrue(c.autoUpdate);
        // overlayDetail flips from whatever a default Config holds.
        assertEquals(!new Config().overlayDetail, c.overlayDetail);
        assertEquals(0, app.getSharedPreferences("carlink_auto_update", Context.MODE_PRIVATE).getLong("lastCheckAt", -1));
    }

    @Test
    public void dayNightChoiceAndSwatchesApply() {
        open();
        // uiMode 1 is day, 2 night and 3 follow system, and each is also applied to
        // AppCompatDelegate's default mode.
        click(R.id.btnModeDay);
        assertEquals(1, Config.load(app).uiMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        click(R.id.btnModeAuto);
        assertEquals(3, Config.load(app).uiMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        click(R.id.btnModeNight);
        assertEquals(2, Config.load(app).uiMode);

        // An activity opened after night was chosen has a night configuration and marks the night
        // button selected.
        MainActivity night = open();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(main.findViewById(R.id.btnModeNight).isSelected());

        // Swatch 2 saves themeIndex 2, and the newly opened activity resolves colorPrimary to that
        // swatch colour and shows its name.
        click(R.id.swatch2);
        assertEquals(2, Config.load(app).themeIndex);
        open();
        TypedValue tv = new TypedValue();
        main.getTheme().resolveAttribute(android.R.attr.colorPrimary, tv, true);
        assertEquals(Config.swatchColor(2), tv.data);
        assertEquals(Config.THEME_NAMES[2], ((TextView) main.findViewById(R.id.tvThemeName)).getText().toString());
    }

    /** Answers the pending permission dialog the way the system does, denying all it asked. */
    private void denyAsked() {
        // The request arrives as an intent carrying the permission names; the reply echoes them
        // with every result set to denied.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] denied = new int[names.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
    }

    @Test
    public void permissionsAreAskedOneAfterAnotherAndDenialsToasted() {
        // All four permissions are revoked, so open must ask; they come one at a time, location,
        // then Bluetooth connect, then notifications, and each denial is toasted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        open();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        denyAsked();
        assertTrue(toast().startsWith("没给定位权限"));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        denyAsked();
        assertTrue(toast().startsWith("没给附近设备（蓝牙）权限"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // With location granted, a new open skips it and begins with Bluetooth connect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
