package com.yg.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: App sets up, the launcher opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh(true);
    }

    @Test
    public void appStartsAndLauncherOpensMainScreen() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(App.CHANNEL_ID));
        File log = new File(app.getFilesDir(), "carlink.log");
        TestSupport.waitFor(() -> read(log).contains("App 启动"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.etSsid, R.id.tilSsid, R.id.tgKeyMgmt, R.id.tgUiMode, R.id.swOverlay,
                R.id.tvBadge, R.id.svLog, R.id.tvLog, R.id.dotWifi, R.id.btnSave, R.id.btnSettings, R.id.swatch4}) {
            assertNotNull(main.findViewById(id));
        }
        TestSupport.waitFor(() -> ((android.widget.TextView) main.findViewById(R.id.tvRootState)).getText().toString().equals("root: 可用"));
        System.out.println("Started App and " + launch.getComponent().getShortClassName() + ":\n" + Logx.tail(20));
    }

    private static String read(File f) {
        try { return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"); } catch (Exception e) { return ""; }
    }
}
