package com.yg.carlink;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * 配置：目标 WiFi / 蓝牙、轮询间隔和各项开关，存在 SharedPreferences 里。
 * 每次 load 都是新对象，改完调用 save 落盘。
 */
public final class Config {

    private static final String PREF = "carlink_config";

    /** 配色名称，下标即 themeIndex */
    public static final String[] THEME_NAMES = {"海蓝", "森绿", "暮紫", "琥珀", "石墨"};
    private static final int[] THEMES = {
            R.style.Theme_CarLink_0, R.style.Theme_CarLink_1, R.style.Theme_CarLink_2,
            R.style.Theme_CarLink_3, R.style.Theme_CarLink_4
    };
    /** 各配色主色，与 colors.xml 的 theme_0..4 相同 */
    private static final int[] SWATCHES = {0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A, 0xFFEF6C00, 0xFF455A64};

    private static final int OVERLAY_DEFAULT_X = 24;
    private static final int OVERLAY_DEFAULT_Y = 160;

    public String ssid = "";
    public String psk = "";
    /** WPA / WEP / NONE */
    public String keyMgmt = "WPA";
    public String btMac = "";
    public String btName = "";
    public long intervalMs = 5000L;
    /** 只有保存目标才打开守护 */
    public boolean enabled = false;
    public boolean userStopped = false;
    public boolean useRootWifi = false;
    public boolean toggleRadioOnFail = false;
    public boolean overlayEnabled = false;
    public int overlayX = OVERLAY_DEFAULT_X;
    public int overlayY = OVERLAY_DEFAULT_Y;
    public boolean overlayDetail = true;
    public int themeIndex = 0;
    /** 1 白天 / 2 夜间 / 3 跟随系统 */
    public int uiMode = 2;
    public boolean autoOpenZlink = false;
    public String zlinkPkg = "com.zjinnova.zlink";
    public boolean autoUpdate = false;
    public boolean autoLogUpload = false;
    public String giteeToken = "";
    public String updateUrl = "";

    public static Config load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        Config c = new Config();
        c.ssid = p.getString("ssid", c.ssid);
        c.psk = p.getString("psk", c.psk);
        c.keyMgmt = p.getString("keyMgmt", c.keyMgmt);
        c.btMac = p.getString("btMac", c.btMac);
        c.btName = p.getString("btName", c.btName);
        c.intervalMs = p.getLong("intervalMs", c.intervalMs);
        c.enabled = p.getBoolean("enabled", c.enabled);
        c.userStopped = p.getBoolean("userStopped", c.userStopped);
        c.useRootWifi = p.getBoolean("useRootWifi", c.useRootWifi);
        c.toggleRadioOnFail = p.getBoolean("toggleRadioOnFail", c.toggleRadioOnFail);
        c.overlayEnabled = p.getBoolean("overlayEnabled", c.overlayEnabled);
        c.overlayX = p.getInt("overlayX", c.overlayX);
        c.overlayY = p.getInt("overlayY", c.overlayY);
        c.overlayDetail = p.getBoolean("overlayDetail", c.overlayDetail);
        c.themeIndex = p.getInt("themeIndex", c.themeIndex);
        c.uiMode = p.getInt("uiMode", c.uiMode);
        c.autoOpenZlink = p.getBoolean("autoOpenZlink", c.autoOpenZlink);
        c.zlinkPkg = p.getString("zlinkPkg", c.zlinkPkg);
        c.autoUpdate = p.getBoolean("autoUpdate", c.autoUpdate);
        c.autoLogUpload = p.getBoolean("autoLogUpload", c.autoLogUpload);
        c.giteeToken = p.getString("giteeToken", c.giteeToken);
        c.updateUrl = p.getString("updateUrl", c.updateUrl);
        return c;
    }

    /** 同步写入，写完后任何线程 load 都能读到 */
    public void save(Context ctx) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("ssid", ssid)
                .putString("psk", psk)
                .putString("keyMgmt", keyMgmt)
                .putString("btMac", btMac)
                .putString("btName", btName)
                .putLong("intervalMs", intervalMs)
                .putBoolean("enabled", enabled)
                .putBoolean("userStopped", userStopped)
                .putBoolean("useRootWifi", useRootWifi)
                .putBoolean("toggleRadioOnFail", toggleRadioOnFail)
                .putBoolean("overlayEnabled", overlayEnabled)
                .putInt("overlayX", overlayX)
                .putInt("overlayY", overlayY)
                .putBoolean("overlayDetail", overlayDetail)
                .putInt("themeIndex", themeIndex)
                .putInt("uiMode", uiMode)
                .putBoolean("autoOpenZlink", autoOpenZlink)
                .putString("zlinkPkg", zlinkPkg)
                .putBoolean("autoUpdate", autoUpdate)
                .putBoolean("autoLogUpload", autoLogUpload)
                .putString("giteeToken", giteeToken)
                .putString("updateUrl", updateUrl)
                .commit();
    }

    /** 按保存的 uiMode 设全局白天/夜间：1 白天，2 夜间，3 跟随系统 */
    public static void applyUiMode(Context ctx) {
        int m = load(ctx).uiMode;
        AppCompatDelegate.setDefaultNightMode(m == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : m == 2 ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** 配色对应的主题；越界按 0 号 */
    public static int themeRes(int index) {
        return THEMES[index >= 0 && index < THEMES.length ? index : 0];
    }

    public static int swatchColor(int index) {
        return SWATCHES[index >= 0 && index < SWATCHES.length ? index : 0];
    }

    public String btMacUpper() {
        return btMac == null ? "" : btMac.trim().toUpperCase();
    }

    public boolean hasBtTarget() {
        return !btMacUpper().isEmpty() || (btName != null && !btName.trim().isEmpty());
    }

    public boolean hasWifiTarget() {
        return ssid != null && !ssid.trim().isEmpty();
    }

    public void resetOverlayPos() {
        overlayX = OVERLAY_DEFAULT_X;
        overlayY = OVERLAY_DEFAULT_Y;
    }
}
