package com.yg.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** WifiConnector: checking and restoring the link, reading the current WiFi. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    private Application app;
    private WifiManager wm;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh(true);
        app = RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Other");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-58);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 7}));
        shadowOf(wm).setConnectionInfo(info);
    }

    private Config target() {
        Config c = new Config();
        c.ssid = "CarWifi";
        c.psk = "pw123456";
        return c;
    }

    @Test
    public void ensureTurnsWifiOnAddsAndConnectsTheNetwork() {
        wm.setWifiEnabled(false);
        WifiConnector wc = new WifiConnector(app);
        Config c = target();
        assertFalse(wc.state(c).connected);

        assertTrue(wc.ensure(c));
        assertTrue(wm.isWifiEnabled());
        WifiConfiguration added = wm.getConfiguredNetworks().get(0);
        assertEquals("\"CarWifi\"", added.SSID);
        assertEquals("\"pw123456\"", added.preSharedKey);
        WifiConnector.State st = wc.state(c, true);
        assertTrue(st.connected);
        assertEquals("RSSI:-58", st.detail);
        assertEquals("CarWifi", st.ssid);
    }

    @Test
    public void stateRules() {
        WifiConnector wc = new WifiConnector(app);
        WifiConnector.State none = wc.state(new Config());
        assertTrue(none.connected);
        assertEquals("未配置 WiFi", none.detail);

        WifiConnector.State other = wc.state(target());
        assertFalse(other.connected);
        assertTrue(other.detail.contains("当前连的是 Other"));

        wm.setWifiEnabled(false);
        WifiConnector.State off = wc.state(target());
        assertFalse(off.connected);
        assertEquals("WiFi 未开启", off.detail);
    }

    private String readIntoForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout til = main.findViewById(R.id.tilSsid);
        til.getChildAt(til.getChildCount() - 1).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("已填入"));
        assertEquals("Other", ((TextView) main.findViewById(R.id.etSsid)).getText().toString());
        return ((TextView) main.findViewById(R.id.etPsk)).getText().toString();
    }

    @Test
    public void currentWifiFillsTheFormWithThePasswordThroughRoot() throws Exception {
        File store = TestSupport.device("data/misc/apexdata/com.android.wifi/WifiConfigStore.xml");
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), ("<WifiConfigStoreData>\n<Network>\n<WifiConfiguration>\n"
                + "<string name=\"SSID\">&quot;Other&quot;</string>\n"
                + "<string name=\"PreSharedKey\">&quot;p&amp;ss&quot;</string>\n"
                + "</WifiConfiguration>\n</Network>\n</WifiConfigStoreData>\n").getBytes("UTF-8"));
        assertEquals("p&ss", readIntoForm());
        assertEquals("已填入 Other（密码已自动读取）  10.0.0.7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutRootThePasswordIsLeftToTheUser() throws Exception {
        TestSupport.fresh(false);
        assertEquals("", readIntoForm());
        assertEquals("已填入 Other  10.0.0.7，密码请手动填（无 root 或系统加密读不到）", ShadowToast.getTextOfLatestToast());
    }
}
