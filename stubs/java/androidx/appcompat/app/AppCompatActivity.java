/*
 * Stand-in for androidx.appcompat's AppCompatActivity: a framework Activity that takes the night
 * mode set through AppCompatDelegate.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Only applies AppCompatDelegate's default night mode and keeps a list of live activities; unlike
 * AndroidX's class, it has no support action bar and no per-activity delegate.
 */
public class AppCompatActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        int night = AppCompatDelegate.nightBits();
        if (night != 0) {
            Configuration c = new Configuration();
            c.uiMode = (base.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
            applyOverrideConfiguration(c);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (AppCompatDelegate.LIVE) { AppCompatDelegate.LIVE.add(this); }
    }

    @Override
    protected void onDestroy() {
        synchronized (AppCompatDelegate.LIVE) { AppCompatDelegate.LIVE.remove(this); }
        super.onDestroy();
    }
}
