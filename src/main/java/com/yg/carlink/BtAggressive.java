/*
 * Forces a Bluetooth link to one device when ordinary connects fail. forceConnect first calls
 * connectViaService, which reaches the adapter's hidden service object by reflection and invokes
 * its connect methods. If that fails, it writes the device's priority settings through a root
 * shell and, once the write is confirmed, restarts the Bluetooth stack. The shell steps return at
 * once without root. writePrioritySettings and restartStack can also be called on their own.
 */
package com.yg.carlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 激进连接层。普通连接连不上时用这一层。
 *
 * 几条路，失败自动降级：
 *
 *   路径[1] 直呼 Service 层
 *     反射拿 BluetoothAdapter 内部的 IBluetooth（getService() / mService /
 *     mBluetoothService），调 connect/connectWithAttribution。
 *
 *   路径[2] 写优先级表（要 root，写 settings）
 *     把目标设备在 a2dp_sink/headset/headset_client/a2dp 四个优先级 key 都写 100。
 *
 *   路径[3] 重启蓝牙栈（要 root，写表成功后自动触发）
 *     svc bluetooth disable/enable。
 */
public final class BtAggressive {

    /**
     * Value written to every priority key and then looked for in the verify output.
     */
    private static final int PRIO_AUTO = 100;

    private BtAggressive() {}

    /**
     * 路径[1]：反射直呼蓝牙 Service 的 connect。
     * 先试 getService() 方法，再试 mService/mBluetoothService 字段。
     */
    public static boolean connectViaService(BluetoothAdapter adapter, BluetoothDevice device) {
        if (adapter == null || device == null) return false;
        Object svc = null;
        // 1) getService() 方法
        try {
            // getDeclaredMethod with setAccessible reaches the method even when it is not public;
            // any failure falls through to the field lookups.
            Method gs = BluetoothAdapter.class.getDeclaredMethod("getService");
            gs.setAccessible(true);
            svc = gs.invoke(adapter);
        } catch (Throwable ignored) {}
        // 2) 字段 mService / mBluetoothService
        if (svc == null) {
            for (String fname : new String[]{"mService", "mBluetoothService"}) {
                try {
                    java.lang.reflect.Field f = BluetoothAdapter.class.getDeclaredField(fname);
                    f.setAccessible(true);
                    svc = f.get(adapter);
                    if (svc != null) break;
                } catch (Throwable ignored) {}
            }
        }
        if (svc == null) {
            Logx.e("激进连接[1]: 拿不到 IBluetooth 服务对象");
            return false;
        }
        // 3) 调 connect / connectWithAttribution
        for (String mname : new String[]{"connect", "connectWithAttribution"}) {
            try {
                // getMethod finds only public methods of the service's runtime class; a missing
                // method is skipped silently, while other errors are logged before the next name
                // is tried.
                Method m = svc.getClass().getMethod(mname, BluetoothDevice.class);
                m.setAccessible(true);
                Object ret = m.invoke(svc, device);
                // A null or non-Boolean return counts as failure, so the loop moves on to the next
                // method name.
                boolean ok = ret instanceof Boolean && ((Boolean) ret);
                Logx.i("激进连接[1] IBluetooth." + mname + " -> " + ok);
                if (ok) return true;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                Logx.e("激进连接[1] IBluetooth." + mname + " 异常: " + t);
            }
        }
        return false;
    }

    /** 完整激进：先 service 层直呼，失败再写优先级表，写成功后重启蓝牙栈。 */
    public static boolean forceConnect(BluetoothAdapter adapter, BluetoothDevice dev, String mac) {
        if (connectViaService(adapter, dev)) return true;
        boolean wrote = writePrioritySettings(mac);
        // Returning true here means the priority write was confirmed and the stack restart issued,
        // not that the device connected.
        if (wrote) {
            // 写表成功后重启蓝牙栈
            restartStack();
            return true;
        }
        return false;
    }

    /** 重启蓝牙栈（svc bluetooth disable/enable）。 */
    public static void restartStack() {
        if (!RootShell.isRoot()) return;
        Logx.i("激进连接[3] 重启蓝牙栈");
        // Disable and enable run as one shell command with a two-second pause between them.
        RootShell.exec("svc bluetooth disable; sleep 2; svc bluetooth enable", 30000);
    }

    /** 写优先级表（要 root），供外部单独调用做兜底。 */
    public static boolean writePrioritySettings(String rawMac) {
        if (!RootShell.isRoot()) return false;
        // Null or blank input returns false. Example: " aa:bb:cc:dd:ee:ff " becomes
        // "AA:BB:CC:DD:EE:FF", and the lower-case form is written below as well.
        String mac = rawMac == null ? "" : rawMac.trim().toUpperCase();
        if (mac.isEmpty()) return false;
        // 只接受十六进制和冒号，免得拼进 root shell 命令的内容被注入
        if (!mac.matches("[0-9A-F:]+")) return false;
        String macL = mac.toLowerCase();
        StringBuilder sb = new StringBuilder();
        String[] keys = {
                "bluetooth_a2dp_sink_priority_",
                "bluetooth_headset_priority_",
                "bluetooth_headset_client_priority_",
                "bluetooth_a2dp_priority_",
        };
        // Each of the four keys is written in both letter cases to both the secure and the global
        // tables, 16 put commands in all.
        for (String k : keys) {
            sb.append("settings put secure ").append(k).append(mac)
              .append(" ").append(PRIO_AUTO).append("; ");
            sb.append("settings put secure ").append(k).append(macL)
              .append(" ").append(PRIO_AUTO).append("; ");
            sb.append("settings put global ").append(k).append(mac)
              .append(" ").append(PRIO_AUTO).append("; ");
            sb.append("settings put global ").append(k).append(macL)
              .append(" ").append(PRIO_AUTO).append("; ");
        }
        // 同时把总开关打开
        sb.append("settings put global bluetooth_on 1; ");
        sb.append("settings put secure bluetooth_on 1; ");
        // 校验
        sb.append("echo '--- verify ---'; ");
        sb.append("settings get secure bluetooth_a2dp_sink_priority_").append(mac).append("; ");
        sb.append("settings get global bluetooth_a2dp_sink_priority_").append(mac);
        String out = RootShell.exec(sb.toString(), 25000).out;
        // Counts as confirmed when the output contains 100 anywhere, for example from either
        // verify read; otherwise the result is logged as unconfirmed and false is returned.
        boolean ok = out.contains(String.valueOf(PRIO_AUTO));
        Logx.i("激进连接[2] 写优先级表 -> " + (ok ? "成功" : "未确认")
                + " | " + out.replace('\n', ' ').trim());
        return ok;
    }
}
