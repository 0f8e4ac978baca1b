package com.yg.carlink;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WiFi 连接器：查当前连接、把配置的网络连回来（系统 API，或 root 下走 cmd wifi）。
 * 与 BtConnector 对应：重试限频，State 带一段人能看懂的 detail。
 */
public final class WifiConnector {

    /** 两次主动连接之间至少隔 8 秒，免得一轮刚发起又重复发起 */
    private static final long ATTEMPT_THROTTLE_MS = 8000L;
    /** 连续失败几次后重启射频 */
    private static final int TOGGLE_AFTER_FAILS = 3;
    /** 重启射频至少隔 5 分钟 */
    private static final long TOGGLE_GAP_MS = 5 * 60 * 1000L;
    /** state(c, true) 等链路起来的最长时间 */
    private static final long WAIT_MS = 5000L;

    private final Context ctx;
    private final WifiManager wm;
    private long lastAttempt = 0;
    private long lastToggleAt = 0;
    private int failCount = 0;

    public static final class State {
        public boolean connected;
        public String ssid = "";
        public String detail = "";
    }

    public WifiConnector(Context c) {
        this.ctx = c.getApplicationContext();
        this.wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    }

    public State state(Config c) {
        return state(c, false);
    }

    /** wait=true 时最多等 5 秒让刚发起的连接起来再回答 */
    public State state(Config c, boolean wait) {
        long deadline = SystemClock.elapsedRealtime() + (wait ? WAIT_MS : 0);
        while (true) {
            State st = readState(c);
            if (st.connected || SystemClock.elapsedRealtime() >= deadline) return st;
            sleep(500);
        }
    }

    private State readState(Config c) {
        State st = new State();
        if (!c.hasWifiTarget()) { st.connected = true; st.detail = "未配置 WiFi"; return st; }
        if (wm == null) { st.detail = "无 WiFi 服务"; return st; }
        if (!wm.isWifiEnabled()) { st.detail = "WiFi 未开启"; return st; }
        WifiInfo wi = wm.getConnectionInfo();
        String cur = wi == null ? "" : unquote(wi.getSSID());
        st.ssid = cur;
        String want = c.ssid.trim();
        if (cur.isEmpty()) { st.detail = "未连接任何 WiFi"; return st; }
        if (!cur.equals(want)) { st.detail = "当前连的是 " + cur + "，不是 " + want; return st; }
        if (wi.getSupplicantState() != SupplicantState.COMPLETED) {
            st.detail = "未完成关联(" + wi.getSupplicantState() + ")";
            return st;
        }
        st.connected = true;
        st.detail = "RSSI:" + wi.getRssi();
        return st;
    }

    /** 把配置的 WiFi 连上：开 WiFi → 找/建网络 → 连接；返回是否已发起（或已连上） */
    public boolean ensure(Config c) {
        if (!c.hasWifiTarget()) return true;
        if (wm == null) return false;
        if (readState(c).connected) { failCount = 0; return true; }
        long now = SystemClock.elapsedRealtime();
        if (lastAttempt != 0 && now - lastAttempt < ATTEMPT_THROTTLE_MS) {
            Logx.i("WiFi 上次尝试 " + ((now - lastAttempt) / 1000) + " 秒前，本轮不重复发起");
            return false;
        }
        lastAttempt = now;
        failCount++;
        boolean root = c.useRootWifi && RootShell.isRoot();
        if (!wm.isWifiEnabled()) {
            Logx.i("开启 WiFi");
            try { wm.setWifiEnabled(true); } catch (Throwable t) { Logx.e("setWifiEnabled: " + t); }
            if (root) RootShell.exec("svc wifi enable");
        }
        boolean ok = root ? connectViaRoot(c) : connectViaApi(c);
        if (c.toggleRadioOnFail && failCount >= TOGGLE_AFTER_FAILS && now - lastToggleAt >= TOGGLE_GAP_MS) {
            toggleRadio();
        }
        return ok;
    }

    private boolean connectViaApi(Config c) {
        String ssid = c.ssid.trim();
        int id = -1;
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if (list != null) for (WifiConfiguration wc : list) {
                if (ssid.equals(unquote(wc.SSID))) { id = wc.networkId; break; }
            }
        } catch (Throwable t) { Logx.e("读取已保存网络失败: " + t); }
        if (id == -1) {
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = "\"" + ssid + "\"";
            String psk = c.psk == null ? "" : c.psk;
            if ("WEP".equalsIgnoreCase(c.keyMgmt)) {
                wc.wepKeys[0] = psk.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? psk : "\"" + psk + "\"";
                wc.wepTxKeyIndex = 0;
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            } else if ("NONE".equalsIgnoreCase(c.keyMgmt)) {
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                wc.preSharedKey = "\"" + psk + "\"";
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            id = wm.addNetwork(wc);
            Logx.i("WiFi 添加网络 " + ssid + " (" + c.keyMgmt + ") -> " + id);
            if (id == -1) { Logx.e("WiFi 添加网络失败: " + ssid); return false; }
        }
        boolean en = wm.enableNetwork(id, true);
        boolean re = wm.reconnect();
        Logx.i("WiFi 连接 " + ssid + " netId=" + id + " enable=" + en + " reconnect=" + re);
        return en;
    }

    /** root 下用 cmd wifi connect-network 直接连 */
    private boolean connectViaRoot(Config c) {
        String type = "WEP".equalsIgnoreCase(c.keyMgmt) ? "wep"
                : "NONE".equalsIgnoreCase(c.keyMgmt) ? "open" : "wpa2";
        String cmd = "cmd wifi connect-network " + shellQuote(c.ssid.trim()) + " " + type
                + ("open".equals(type) ? "" : " " + shellQuote(c.psk == null ? "" : c.psk));
        RootShell.Result r = RootShell.exec(cmd, 20000);
        Logx.i("WiFi root 连接 " + c.ssid.trim() + " -> " + (r.ok() ? "已发起" : "失败"));
        return r.ok();
    }

    /** 关掉再打开 WiFi 射频（有 root 走 svc） */
    private void toggleRadio() {
        lastToggleAt = SystemClock.elapsedRealtime();
        Logx.i("WiFi 连续失败 " + failCount + " 次，重启射频");
        if (RootShell.isRoot()) {
            RootShell.exec("svc wifi disable; sleep 2; svc wifi enable", 20000);
            return;
        }
        try {
            wm.setWifiEnabled(false);
            sleep(2000);
            wm.setWifiEnabled(true);
        } catch (Throwable t) { Logx.e("重启 WiFi 射频失败: " + t); }
    }

    public String currentSsid() {
        try {
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            return wi == null ? "" : unquote(wi.getSSID());
        } catch (Throwable t) { return ""; }
    }

    public String currentIp() {
        try {
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            int ip = wi == null ? 0 : wi.getIpAddress();
            if (ip == 0) return "";
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
        } catch (Throwable t) { return ""; }
    }

    /** 当前 WiFi 的密码：只有 root 能从系统的 WiFi 配置里读到 */
    public String currentPsk() {
        String ssid = currentSsid();
        if (ssid.isEmpty() || !RootShell.isRoot()) return "";
        String store = RootShell.readFile("/data/misc/apexdata/com.android.wifi/WifiConfigStore.xml");
        if (store.trim().isEmpty()) store = RootShell.readFile("/data/misc/wifi/WifiConfigStore.xml");
        if (!store.trim().isEmpty()) {
            for (String block : store.split("<WifiConfiguration>")) {
                if (ssid.equals(unquote(xmlValue(block, "SSID")))) return unquote(xmlValue(block, "PreSharedKey"));
            }
            return "";
        }
        String conf = RootShell.readFile("/data/misc/wifi/wpa_supplicant.conf");
        for (String block : conf.split("network=\\{")) {
            if (ssid.equals(unquote(confValue(block, "ssid")))) return unquote(confValue(block, "psk"));
        }
        return "";
    }

    private static String xmlValue(String block, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">(.*?)</string>").matcher(block);
        if (!m.find()) return "";
        return m.group(1).replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String confValue(String block, String name) {
        Matcher m = Pattern.compile("(?m)^\\s*" + name + "=(.*)$").matcher(block);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String unquote(String s) {
        if (s == null || "<unknown ssid>".equals(s)) return "";
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
}
