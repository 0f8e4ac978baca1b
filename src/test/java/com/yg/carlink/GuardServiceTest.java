/*
 * Robolectric tests for the LinkService guard loop and what runs around it: notification actions,
 * broadcasts that bring a round forward, auto-opening an app once both links are up, the
 * WatchdogReceiver alarm and the BtConnector rules. setUp grants BLUETOOTH_CONNECT, enables the
 * shadow adapter, builds a bonded device named Car Kit at MAC and reports a completed Wi-Fi link
 * to CarWifi at -60 dBm. Rounds are not driven by idling a looper; tests advance the shadow clock
 * and then poll LinkService.lastTickAt, a static stamp that a finished round changes. tearDown
 * destroys any service still held in svc and kills the daemon.
 */
package com.yg.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** The guard loop and what the system runs around it: broadcasts, ZLink, the watchdog. */
@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

    /**
     * Target Bluetooth address; kit carries it, targets() saves it, and the lower-cased copy in
     * the Bluetooth rules test must still resolve to it.
     */
    private static final String MAC = "11:22:33:44:55:66";

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice kit;
    private ServiceController<LinkService> svc;

    @Before
    public void setUp() throws Exception {
        // fresh(false) here; the Bluetooth rules test switches to fresh(true) before it expects
        // shell commands in TestSupport.calls.
        TestSupport.fresh(false);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        kit = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(kit).setName("Car Kit");
        shadowOf(kit).setBondState(BluetoothDevice.BOND_BONDED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CarWifi");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() throws Exception {
        if (svc != null) svc.destroy();
        TestSupport.killDaemon();
    }

    /**
     * Saves a config that is enabled with both a Wi-Fi and a Bluetooth target, so a round has two
     * links to check; tests that need more flags change and re-save the returned object.
     */
    private Config targets() {
        Config c = Config.load(app);
        c.enabled = true;
        c.ssid = "CarWifi";
        c.btMac = MAC;
        c.save(app);
        return c;
    }

    private void start() throws Exception {
        // Creating the service schedules its first round, and round(1) moves the clock one second
        // and waits for it.
        svc = Robolectric.buildService(LinkService.class).create();
        round(1);
    }

    /** Moves the clock past a pending round and waits for it to end. */
    private void round(int seconds) throws Exception {
        // Read before the clock moves, so the wait ends only once a newer round has stamped
        // lastTickAt.
        long before = LinkService.lastTickAt;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        TestSupport.waitFor(() -> LinkService.lastTickAt != before);
    }

    @Test
    public void roundChecksBothLinksAndTheNotificationRetriesOrStops() throws Exception {
        targets();
        // Bonded plus A2DP connected is what makes btOk true and lets the status show the device
        // name.
        shadowOf(adapter).setBondedDevices(Collections.singleton(kit));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));   // past the notification's 3 s throttle
        start();
        assertTrue(LinkService.wifiOk);
        assertTrue(LinkService.btOk);
        assertEquals("已连接 CarWifi", LinkService.statusWifi);
        assertEquals("已连接 Car Kit", LinkService.statusBt);
        // The log line carries the RSSI of -60 set in setUp.
        assertTrue(Logx.dump().contains("WiFi 已连接 CarWifi（信号 -60 格）"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under id 1001; action 0 is retry-now and action 1 is stop.
        Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("CarLink · 已连接", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("立即重试", n.actions[0].title.toString());
        assertEquals("停止", n.actions[1].title.toString());

        // Replaying the retry action's saved intent runs an extra round at once, seen as the
        // second round's log line.
        svc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        TestSupport.waitFor(() -> Logx.dump().contains("第 2 轮检查"));

        // The stop action saves enabled false and userStopped true, and the service stops itself.
        svc.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
        Config c = Config.load(app);
        assertFalse(c.enabled);
        assertTrue(c.userStopped);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test
    public void broadcastsPullTheNextRoundForward() throws Exception {
        targets();
        start();
        // With nothing to trigger one, a further second passes without a new round.
        long first = LinkService.lastTickAt;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(first, LinkService.lastTickAt);   // the next round is 5 s away
        for (String action : new String[]{WifiManager.NETWORK_STATE_CHANGED_ACTION,
                BluetoothAdapter.ACTION_STATE_CHANGED, Intent.ACTION_SCREEN_ON}) {
            // Each listed broadcast, once delivered on the main looper, pulls the next round to
            // within a second and is logged with its action name.
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            round(1);
            assertTrue(Logx.dump().contains("事件: " + action));
        }
    }

    @Test
    public void zlinkOpensOnceBothLinksAreUp() throws Exception {
        Config c = targets();
        c.autoOpenZlink = true;
        c.save(app);
        shadowOf(adapter).setBondedDevices(Collections.singleton(kit));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        start();
        // With autoOpenZlink on and both links up, a package that is not installed is only logged
        // as missing.
        TestSupport.waitFor(() -> Logx.dump().contains("ZLink 未安装"));

        // The service is rebuilt after the package and its launcher activity are registered, so
        // the new run can resolve a launch intent.
        svc.destroy();
        PackageInfo zlink = new PackageInfo();
        zlink.packageName = "com.vendor.zlinkauto";
        shadowOf(app.getPackageManager()).installPackage(zlink);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(zlink.packageName, "Main"));
        // The MAIN/LAUNCHER filter lets the package manager resolve the package's launch activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(zlink.packageName, "Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        start();
        TestSupport.waitFor(() -> Logx.dump().contains("已自动打开 ZLink: com.vendor.zlinkauto"));
        assertEquals("com.vendor.zlinkauto", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A further round five seconds on, with both links still up, must not launch the app
        // again.
        round(5);
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());   // at most once per 2 minutes
    }

    @Test
    public void watchdogRevivesRestartsOrRespectsAStop() throws Exception {
        Config c = targets();
        svc = Robolectric.buildService(LinkService.class).create();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Creating the service sets a repeating watchdog alarm every 60 000 ms; the loop after it
        // discards the starts that create queued.
        assertEquals(60_000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
        while (shadowOf(app).getNextStartedService() != null) { }

        WatchdogReceiver dog = new WatchdogReceiver();
        LinkService.lastTickAt = 1;   // stuck: no round for far longer than 10 minutes
        // The stuck service is stopped and a fresh start is queued; that intent restarts it below,
        // and a round confirms the config is still enabled and not user-stopped.
        dog.onReceive(app, new Intent(WatchdogReceiver.ACTION));
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.destroy();
        svc = Robolectric.buildService(LinkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        round(1);
        assertTrue(Config.load(app).enabled);
        assertFalse(Config.load(app).userStopped);
        svc.destroy();
        svc = null;
        while (shadowOf(app).getNextStartedService() != null) { }

        // With the service destroyed and the config still enabled, the watchdog launches
        // BootActivity and queues ACTION_START.
        dog.onReceive(app, new Intent(WatchdogReceiver.ACTION));
        assertEquals(BootActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LinkService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        // Neither a user stop nor a disabled config is revived: after both alarms no service or
        // activity is queued.
        LinkService.running = false;
        c.userStopped = true;
        c.save(app);
        dog.onReceive(app, new Intent(WatchdogReceiver.ACTION));
        c.userStopped = false;
        c.enabled = false;
        c.save(app);
        dog.onReceive(app, new Intent(WatchdogReceiver.ACTION));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bluetoothRulesThatDecideARound() throws Exception {
        // Reset with fresh(true), after which the escalation's shell commands are expected in
        // TestSupport.calls.
        TestSupport.fresh(true);
        BtConnector bt = new BtConnector(app);
        // A config with no Bluetooth target counts as connected with a not-configured detail, and
        // ensure returns true.
        Config none = new Config();
        assertTrue(bt.state(none).connected);
        assertEquals("未配置蓝牙", bt.state(none).detail);
        assertTrue(bt.ensure(none));

        shadowOf(adapter).setBondedDevices(Collections.singleton(kit));
        Config byMac = new Config();
        // Matching ignores case on the MAC and on the full name: the lower-cased MAC and "car kit"
        // both resolve to the bonded device, while the partial name "Car" matches nothing.
        byMac.btMac = MAC.toLowerCase();
        assertEquals(MAC, bt.state(byMac).mac);
        Config byName = new Config();
        byName.btName = "car kit";
        assertEquals(MAC, bt.state(byName).mac);
        byName.btName = "Car";
        assertEquals("目标设备未配对/未发现", bt.state(byName).detail);

        // five misses, then a refused connect: the sixth failure escalates through root
        for (int i = 0; i < 5; i++) assertFalse(bt.ensure(byName));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // A new connector starts its failure count again and now sees the A2DP proxy; five more
        // misses bring the count to five.
        bt = new BtConnector(app);
        for (int i = 0; i < 5; i++) assertFalse(bt.ensure(byName));
        byName.btName = "Car Kit";
        byName.btMac = MAC;
        // The target now resolves but the shadow proxy does not connect it, the sixth failure in a
        // row, which logs the aggressive mode and runs the sink-priority and Bluetooth disable
        // commands.
        assertFalse(bt.ensure(byName));
        assertTrue(Logx.dump().contains("启用激进模式"));
        assertTrue(TestSupport.calls().contains("settings put secure bluetooth_a2dp_sink_priority_" + MAC + " 100"));
        assertTrue(TestSupport.calls().contains("svc bluetooth disable"));

        // a connect was just made: the next round within 8 s waits instead of connecting again
        assertFalse(bt.ensure(byName));
        // The second call returns true and logs that the link needs time, so no new connect is
        // issued inside the window.
        assertTrue(bt.ensure(byName));
        assertTrue(Logx.dump().contains("建链需要时间，不重复发起"));
        assertNotEquals(0, TestSupport.calls().length());
    }

    @Test
    public void onlyTheTargetsOwnLinksCountAsConnected() throws Exception {
        Config cfg = targets();
        // A second bonded device that is not the target, so its link must not be credited to the
        // kit.
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(kit, phone)));

        // the head unit is the kit's hands-free client (hidden profile 16)
        shadowOf(adapter).setProfileConnectionState(16, BluetoothProfile.STATE_CONNECTED);
        // A connected profile 16 alone makes state report the kit as connected.
        assertTrue(new BtConnector(app).state(cfg).connected);
        shadowOf(adapter).setProfileConnectionState(16, BluetoothProfile.STATE_DISCONNECTED);

        // the phone is on A2DP and the kit is not: the kit is still to be connected
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(phone, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // The adapter-wide A2DP state says connected, but the proxy lists only the phone, so state
        // checks the kit itself, and ensure tries a connect that the shadow refuses, logging the
        // kit as the peer.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        BtConnector bt = new BtConnector(app);
        assertFalse(bt.state(cfg).connected);
        assertFalse(bt.ensure(cfg));
        assertTrue(Logx.dump().contains("蓝牙 A2DP connect -> false（对方=Car Kit）"));
    }
}
