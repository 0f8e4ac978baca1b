/*
 * Sets up process-wide state each time the app process starts: applies the UI mode, starts
 * logging, registers the notification channel that the app's notifications post to, then logs the
 * device. Logging is set up before the channel so that the channel step and the startup line can
 * both log.
 */
package com.yg.carlink;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class App extends Application {

    public static final String CHANNEL_ID = "carlink_guard";

    @Override
    public void onCreate() {
        super.onCreate();
        Config.applyUiMode(this);   // 全局浅色/夜间
        Logx.init(this);            // 先初始化日志
        createChannel();
        Logx.i("App 启动, sdk=" + Build.VERSION.SDK_INT + " "
                + Build.MANUFACTURER + " " + Build.MODEL);
    }

    private void createChannel() {
        // Channels exist only from Android O; on older releases nothing is registered and
        // notifications carry their own settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, getString(R.string.notify_channel),
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("常驻显示 WiFi / 蓝牙连接状态，可在这里直接重试或停止");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }
}
