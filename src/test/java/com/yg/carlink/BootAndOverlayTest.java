/*
 * Robolectric tests that drive the boot receiver, the BootActivity revive path and the floating
 * capsule overlay. They check the results through saved Config values, the shadow application's
 * queue of started services and activities, and the shadow window manager's view list. Each test
 * starts from TestSupport.fresh(true) with overlay permission granted, and tearDown kills the
 * daemon that the boot path can start. LinkService status is held in static fields, so a test sets
 * them before it builds OverlayService to choose what the capsule shows.
 */
package com.yg.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Boot, revive and the floating capsule. */
@RunWith(RobolectricTestRunner.class)
public class BootAndOverlayTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh(true);
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is on by default; the capsule test turns it off briefly to reach the
        // permission fallback.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.killDaemon();
    }

    private boolean startedService(String action) {
        // Pops started-service intents until the queue is empty, so a match also consumes every
        // intent before it, and a miss drains the whole queue; later checks see only later starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void bootStartsBootActivityWhichClearsAStopAndStartsEverything() throws Exception {
        Config c = Config.load(app);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives a background start time to appear before checking that none happened.
        Thread.sleep(200);
        assertFalse(startedService(LinkService.ACTION_START));   // never set up: nothing

        c.enabled = false;   // as btnStop leaves it
        c.userStopped = true;
        c.save(app);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With a stop saved, the receiver launches BootActivity in MODE_BOOT, and ACTION_START is
        // expected after it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent boot = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.MODE_BOOT, boot.getStringExtra(BootActivity.EXTRA_MODE));
        TestSupport.waitFor(() -> startedService(LinkService.ACTION_START));

        // Creating the activity from the captured intent is enough: it finishes at once, rewrites
        // the config to enabled, not user-stopped and overlay on, then asks for the overlay, and
        // the daemon pid file appears.
        BootActivity a = Robolectric.buildActivity(BootActivity.class, boot).create().get();
        assertTrue(a.isFinishing());
        c = Config.load(app);
        assertTrue(c.enabled);
        assertFalse(c.userStopped);
        assertTrue(c.overlayEnabled);
        TestSupport.waitFor(() -> startedService(OverlayService.ACTION_SHOW));
        TestSupport.waitFor(() -> TestSupport.device("data/local/tmp/carlink_daemon.pid").isFile());
    }

    @Test
    public void reviveRespectsAManualStop() {
        Config c = Config.load(app);
        c.enabled = false;
        c.userStopped = true;
        c.save(app);
        // Without the boot-mode extra the activity finishes without starting any service while the
        // manual stop stands.
        BootActivity a = Robolectric.buildActivity(BootActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Config.load(app).enabled);
    }

    private List<View> views() {
        // The first entry of this list is the capsule.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void capsuleShowsFollowsTheStateAndAnswersTouches() throws Exception {
        // With the permission off, ensurePermissionAndShow runs the appops grant command, which
        // TestSupport.calls records.
        ShadowSettings.setCanDrawOverlays(false);
        OverlayService.ensurePermissionAndShow(app);
        assertTrue(TestSupport.calls().contains("appops set com.yg.carlink SYSTEM_ALERT_WINDOW allow"));
        ShadowSettings.setCanDrawOverlays(true);

        // These static fields are set before create, so the capsule renders Wi-Fi up with the
        // network name and Bluetooth pending with the bad dot.
        LinkService.running = true;
        LinkService.wifiOk = true;
        LinkService.wifiName = "CarWifi";
        ServiceController<OverlayService> svc = Robolectric.buildService(OverlayService.class,
                new Intent(OverlayService.ACTION_SHOW)).create().startCommand(0, 1);
        // Idling runs the posted show so the capsule is attached before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OverlayService.showing);
        View capsule = views().get(0);
        assertEquals("CarWifi", ((TextView) capsule.findViewById(R.id.ovTvWifi)).getText().toString());
        assertEquals("蓝牙…", ((TextView) capsule.findViewById(R.id.ovTvBt)).getText().toString());
        assertEquals(R.drawable.dot_bad, shadowOf(capsule.findViewById(R.id.ovDotBt).getBackground()).getCreatedFromResId());

        // A drag from (10,10) to (40,50) moves the saved x by the 30 px horizontal delta, giving
        // x0 + 30.
        int x0 = Config.load(app).overlayX;
        touch(capsule, MotionEvent.ACTION_DOWN, 10, 10);
        touch(capsule, MotionEvent.ACTION_MOVE, 40, 50);
        touch(capsule, MotionEvent.ACTION_UP, 40, 50);
        assertEquals(x0 + 30, Config.load(app).overlayX);

        // A down and up at one point counts as a tap and opens MainActivity.
        touch(capsule, MotionEvent.ACTION_DOWN, 10, 10);
        touch(capsule, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Config c = Config.load(app);
        c.uiMode = 1;
        c.save(app);
        // A new uiMode is picked up within a second and the capsule is rebuilt as a new view, so
        // older references go stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View rebuilt = views().get(0);
        assertNotSame(capsule, rebuilt);

        // A press held 800 ms without lifting turns the overlay off in the config, removes the
        // view and clears showing.
        touch(rebuilt, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(Config.load(app).overlayEnabled);
        assertTrue(views().isEmpty());
        assertFalse(OverlayService.showing);
        svc.destroy();
    }
}
