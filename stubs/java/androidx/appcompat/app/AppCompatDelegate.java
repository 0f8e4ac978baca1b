/*
 * Stand-in for androidx.appcompat's AppCompatDelegate (its resources can't be linked by Debian's
 * aapt): the default night mode, applied to the activities of this package's AppCompatActivity.
 */
package androidx.appcompat.app;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

public class AppCompatDelegate {

    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;
    static final List<AppCompatActivity> LIVE = new ArrayList<>();

    /** Activities started later get this mode; running ones are recreated when it changes. */
    public static void setDefaultNightMode(int mode) {
        if (mode == defaultNightMode) return;
        defaultNightMode = mode;
        List<AppCompatActivity> running;
        synchronized (LIVE) { running = new ArrayList<>(LIVE); }
        for (AppCompatActivity a : running) a.runOnUiThread(a::recreate);
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    /** The uiMode night bits of the default mode, or 0 when the system's are followed. */
    static int nightBits() {
        return defaultNightMode == MODE_NIGHT_NO ? Configuration.UI_MODE_NIGHT_NO
                : defaultNightMode == MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES : 0;
    }
}
