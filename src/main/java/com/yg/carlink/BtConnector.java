/*
 * Keeps one configured Bluetooth target connected on an audio profile and, optionally, a call
 * profile. The constructor registers a scan receiver and, if the connect permission is held, asks
 * the adapter for the four profile proxies; these arrive later through listener callbacks into the
 * proxies map. ensure() is the repeated entry point: it checks state(), enables the adapter, finds
 * or bonds the target, then calls the hidden connect method through reflection, with separate
 * throttles for each channel and BtAggressive fallbacks. state(), listBonded() and
 * connectedNames() read the same proxies map, and release() undoes the receiver and proxy setup.
 */
package com.yg.carlink;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 多 profile 蓝牙连接器。
 *
 * <p>A2DP（音乐）和 HFP（通话）是<b>独立的 profile</b>，各有独立的连接状态。
 * 按「对端是否为音频源」选择 A2DP / A2DP Sink 与 HFP / HFP 客户端，
 * 分别发起连接请求。
 */
public final class BtConnector {

    /** profile id（Sink 与 HF 客户端为隐藏 id） */
    private static final int PROFILE_A2DP = BluetoothProfile.A2DP;
    private static final int PROFILE_HEADSET = BluetoothProfile.HEADSET; // HFP AG
    /** 本机作为音频接收方(Sink)的 A2DP sink */
    private static final int PROFILE_A2DP_SINK = 11;
    /** HFP HF(本机作免提客户端) */
    private static final int PROFILE_HEADSET_CLIENT = 16;
    /**
     * Compared against the remote's advertised service UUIDs in remoteIsAudioSource, which decides
     * between the Sink/HF-client profiles and the plain A2DP/HFP ones.
     */
    private static final UUID AUDIO_SOURCE_UUID =
            UUID.fromString("0000110A-0000-1000-8000-00805F9B34FB");
    /**
     * Passed to setPriority through reflection just before each audio connect attempt; the result
     * of that call is ignored.
     */
    private static final int PRIORITY_AUTO_CONNECT = 1000;
    /**
     * Minimum gap between active connect attempts, tracked per channel. Example: an attempt at t=0
     * and a call at t=5000 ms is skipped, and the log shows remain = (8000-5000)/1000 = 3 s.
     */
    private static final long CONNECT_THROTTLE_MS = 8000L;

    /**
     * Both warmUpProxies and anyProfileConnected iterate this list, and anyProfileConnected
     * returns on the first profile that reports connected.
     */
    private static final int[] PROFILES = {
            PROFILE_A2DP, PROFILE_HEADSET, PROFILE_A2DP_SINK, PROFILE_HEADSET_CLIENT
    };

    /** 静态持有 App 上下文：供 hasConnectPermission 这种静态方法用来读权限。 */
    private static Context ctxHolder;

    /**
     * Application context, so the receiver registered in the constructor and unregistered in
     * release() uses the same context.
     */
    private final Context ctx;
    private final BluetoothAdapter adapter;
    /**
     * Profile id to proxy. Filled asynchronously by onServiceConnected and emptied by
     * onServiceDisconnected or release(), so its contents can change between two reads inside
     * ensure().
     */
    private final Map<Integer, BluetoothProfile> proxies = new ConcurrentHashMap<>();
    /**
     * One latch per requested profile; a repeat warm-up replaces each entry with a fresh latch, so
     * awaitProxies only waits on the newest request.
     */
    private final Map<Integer, CountDownLatch> latches = new ConcurrentHashMap<>();
    /**
     * Millisecond timestamps from currentTimeMillis. The initial 0 makes the first scan, bond try
     * or connect attempt always pass its throttle check.
     */
    private long lastDiscovery = 0;
    private long lastBondTry = 0;
    /** 每个 profile 自己的上次主动连接时间。 */
    private long lastA2dpAttempt = 0;
    private long lastHfpAttempt = 0;
    /**
     * Last time the stack-restart path ran; it enforces the 5-minute cooldown in ensure().
     */
    private long lastAggressiveAt = 0;
    /**
     * Consecutive-failure counter. Any success resets it to 0, and reaching 6 triggers the
     * aggressive path.
     */
    private int failCount = 0;
    /**
     * Lets the missing-permission message be logged once, shared by ensure() and state(); it is
     * never set back to false.
     */
    private boolean btPermWarned = false;

    /**
     * Devices reported by ACTION_FOUND since the last scan start, guarded by synchronizing on the
     * list itself. Duplicates are not filtered, and findTarget takes the first match.
     */
    private final List<BluetoothDevice> discovered = new ArrayList<>();
    /**
     * Appends each found device and logs the count when the scan finishes. It runs on the
     * broadcast thread, hence the lock on discovered.
     */
    private final BroadcastReceiver discoveryRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null) {
                    synchronized (discovered) { discovered.add(d); }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logx.i("蓝牙扫描结束，发现 " + discovered.size() + " 台设备");
            }
        }
    };

    public BtConnector(Context c) {
        this.ctx = c.getApplicationContext();
        // Each construction overwrites this static field, which hasConnectPermission reads; it
        // must be set before the first permission check on Android 12+.
        ctxHolder = this.ctx;
        // May be null on hardware without Bluetooth; ensure(), state(), listBonded() and
        // warmUpProxies all check for that before use.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // 扫描广播总要注册（权限可能稍后才授予），注册在 release 注销用的同一个 App 上下文上
        try {
            ctx.registerReceiver(discoveryRx, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            ctx.registerReceiver(discoveryRx, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } catch (Throwable t) { Logx.e("注册蓝牙扫描广播失败: " + t); }
        // 没 BLUETOOTH_CONNECT 时跳过 proxy 预热
        if (!hasConnectPermission()) {
            Logx.i("蓝牙: 无 BLUETOOTH_CONNECT 权限，跳过 proxy 预热");
            return;
        }

        // 主动拉起所有 BluetoothProfile 代理，供后面反射调用 connect()
        warmUpProxies();
    }

    /* ──────────────────────────── 扫描 / 配对 ──────────────────────────── */

    private void startDiscoveryThrottled() {
        // Restarts discovery at most once per 30 s, so ensure() can call this on every failed
        // lookup.
        long now = System.currentTimeMillis();
        if (now - lastDiscovery < 30_000) return; // 30 秒内只扫一次
        lastDiscovery = now;
        try {
            // Cancels a running scan first so the cleared list matches only the new scan's
            // results.
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            synchronized (discovered) { discovered.clear(); }
            adapter.startDiscovery();
            Logx.i("开始蓝牙扫描");
        } catch (Throwable t) { Logx.e("startDiscovery 失败: " + t); }
    }

    /**
     * Bonds directly by configured MAC when the target is not in the bonded or scanned lists, at
     * most once per 60 s. It does nothing if the device is already bonded or bonding.
     */
    private void tryBondByMac(Config cfg) {
        String mac = cfg.btMacUpper();
        if (mac.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - lastBondTry < 60_000) return; // 1 分钟内只试一次
        lastBondTry = now;
        try {
            // getRemoteDevice throws on a malformed address; the catch below logs it instead.
            BluetoothDevice dev = adapter.getRemoteDevice(mac);
            if (dev == null) return;
            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) return;
            if (dev.getBondState() == BluetoothDevice.BOND_BONDING) return;
            Logx.i("按 MAC 尝试配对: " + mac);
            dev.createBond();
        } catch (Throwable t) { Logx.e("按 MAC 配对失败: " + t); }
    }

    /* ──────────────────────────── 连接保障 ──────────────────────────── */

    /** @return 目标是否已处于连接(或无需处理)，true 表示可继续 */
    public boolean ensure(Config cfg) {
        // A null config means nothing to manage, so the caller may continue.
        if (cfg == null) return true;
        if (!hasConnectPermission()) {
            if (!btPermWarned) {
                btPermWarned = true;
                Logx.e("蓝牙: 缺少「附近设备」权限（Android 12+），打开 App 界面授权后自动恢复");
            }
            // Without the permission no adapter call is made, and false is returned on every call
            // until it is granted.
            return false;
        }
        if (!cfg.hasBtTarget()) return true; // 没填蓝牙目标就不管

        if (adapter == null) return false;

        // Fast path: state() counts any profile or the low-level link check, so a target connected
        // by any means ends here.
        State st = state(cfg);
        if (st.connected) {
            failCount = 0;
            return true;
        }

        // Tries the API call, then a root shell command, then blocks the calling thread for a
        // fixed 3 s before checking again.
        if (!adapter.isEnabled()) {
            Logx.i("开启蓝牙");
            try { adapter.enable(); } catch (Throwable t) { Logx.e("adapter.enable: " + t); }
            if (RootShell.isRoot()) RootShell.exec("svc bluetooth enable");
            sleep(3000);
            if (!adapter.isEnabled()) { Logx.e("蓝牙仍未开启"); return false; }
        }

        // Not found: both follow-ups are throttled, so repeated ensure() calls only log and count
        // failures until the bond or scan produces the device.
        BluetoothDevice target = findTarget(cfg);
        if (target == null) {
            tryBondByMac(cfg);
            startDiscoveryThrottled();
            failCount++;
            Logx.e("蓝牙目标未找到(" + failCount + "): mac=" + cfg.btMac
                    + " name=" + cfg.btName
                    + " 已配对数=" + bondedCount()
                    + " proxy=" + proxies.keySet());
            return false;
        }

        Logx.i("蓝牙目标: " + safeName(target) + " " + target.getAddress()
                + " bond=" + bondStateName(target.getBondState())
                + " 音源=" + remoteIsAudioSource(target)
                + " proxy=" + proxies.keySet()
                + " 已配对数=" + bondedCount());

        // 没配对的：主动触发配对
        if (target.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Bonding is asynchronous; after a 2 s pause this returns false, and a later ensure()
            // call sees the new bond state.
            Logx.i("尝试配对: " + target.getAddress());
            try { target.createBond(); } catch (Throwable t) { Logx.e("createBond 失败: " + t); }
            sleep(2000);
            return false;
        }

        // proxy 未就绪时再试一次预热
        ensureProxies(4000);
        // Must follow ensureProxies, because both choices depend on which proxy keys are present.
        int audioProf = pickAudioProfile(target);
        int hfpProf = pickHfpProfile(target);

        // The target's own state on the profile; a connection to a different device does not count.
        int audioState = profileState(audioProf, target);

        // 已连好
        if (audioState == BluetoothProfile.STATE_CONNECTED) {
            // Connected on the chosen audio profile for this target: clears failures without
            // attempting anything else.
            failCount = 0;
            return true;
        }

        // 连接中 / 断开中：等系统收敛，不打断
        if (audioState == BluetoothProfile.STATE_CONNECTING
                || audioState == BluetoothProfile.STATE_DISCONNECTING) {
            // Returns true while the profile is changing state, so the caller does not count it as
            // a failure.
            Logx.i("蓝牙 " + profileName(audioProf) + " " + stName(audioState) + "，等待中（不打断）");
            return true;
        }

        // 拿不到任何 profile 代理：走激进连接
        if (proxies.isEmpty()) {
            // With no proxies, profileState falls back to the adapter-wide per-profile state, so a
            // connection to any device on any profile passes this check.
            if (anyProfileConnected(target)) {
                Logx.i("profile 代理为空但通道状态已连，跳过激进连接");
                failCount = 0;
                return true;
            }
            if (BtAggressive.connectViaService(adapter, target)) {
                failCount = 0;
                return true;
            }
            failCount++;
            Logx.e("蓝牙 profile 代理拿不到，激进连接也未成功（蓝牙可能未开启或被 ROM 限制）");
            return false;
        }

        // Only the audio channel decides the result; the HFP attempt below never changes it.
        boolean result = false;
        long now = System.currentTimeMillis();
        // 每 8 秒最多主动发起一次音频通道连接
        if (now - lastA2dpAttempt >= CONNECT_THROTTLE_MS) {
            // Null when pickAudioProfile chose plain A2DP but no A2DP proxy exists; that case goes
            // to the missing-proxy branch below.
            BluetoothProfile p = proxies.get(audioProf);
            if (p != null) {
                lastA2dpAttempt = now;
                callSetPriority(p, target, PRIORITY_AUTO_CONNECT);

                boolean ok = callProfile(p, "connect", target);
                Logx.i("蓝牙 " + profileName(audioProf) + " connect -> " + ok
                        + "（对方=" + safeName(target) + "）");
                // A rejected connect is checked against the actual profile states before falling
                // back to BtAggressive; only when both fail does failCount stay incremented.
                if (!ok) {
                    failCount++;
                    Logx.e("蓝牙 " + profileName(audioProf) + " connect 被拒(" + failCount + ")");
                    // 被拒但 profile 其实已连：不走激进通道
                    if (anyProfileConnected(target)) {
                        Logx.i("connect 被拒但 profile 状态实为已连，跳过激进通道");
                        failCount = 0;
                        result = true;
                    }
                    else if (BtAggressive.connectViaService(adapter, target)) {
                        failCount = 0;
                        result = true;
                    }
                } else {
                    failCount = 0;
                    result = true;
                }
            } else {
                Logx.e("蓝牙 " + profileName(audioProf) + " 代理缺失");
                if (BtAggressive.connectViaService(adapter, target)) {
                    failCount = 0;
                    result = true;
                }
            }
        } else {
            // Integer seconds left in the throttle window, truncated toward zero.
            long remain = (CONNECT_THROTTLE_MS - (now - lastA2dpAttempt)) / 1000;
            Logx.i("蓝牙 " + profileName(audioProf) + " 上次尝试 " + ((now - lastA2dpAttempt) / 1000) +
                    " 秒前，再等 " + remain + " 秒（建链需要时间，不重复发起）");
            // Returns true inside the window, skipping the HFP attempt and the failure-count
            // check.
            return true;
        }

        // HFP 通道：可选，同样限频
        if (now - lastHfpAttempt >= CONNECT_THROTTLE_MS) {
            // The HFP channel is optional: its result is only logged, and a missing proxy or a
            // connected state changes neither failCount nor the result.
            int hs = profileState(hfpProf, target);
            if (hs == BluetoothProfile.STATE_CONNECTED || hs == BluetoothProfile.STATE_CONNECTING) {
                // 已连接或连接中，不重复发起
            } else {
                BluetoothProfile p = proxies.get(hfpProf);
                if (p != null) {
                    lastHfpAttempt = now;
                    boolean ok = callProfile(p, "connect", target);
                    Logx.i("蓝牙 " + profileName(hfpProf) + " connect -> " + ok
                            + "（可选）");
                }
            }
        }

        // 连续失败 6 次：写系统优先级表并重启蓝牙栈，5 分钟内最多一次
        if (failCount >= 6) {
            // failCount accumulates across ensure() calls; for example, six calls in a row whose
            // audio connect fails and whose fallback also fails reach this point.
            long nowA = System.currentTimeMillis();
            if (nowA - lastAggressiveAt > 300_000) {
                lastAggressiveAt = nowA;
                Logx.i("蓝牙连败 " + failCount + " 次，启用激进模式（写系统优先级表 + 重启栈）");
                // The stack is restarted only if the priority settings were written successfully.
                if (BtAggressive.writePrioritySettings(cfg.btMacUpper())) {
                    BtAggressive.restartStack();
                }
            } else {
                Logx.i("蓝牙仍失败(" + failCount + ")，激进模式冷却中（5 分钟一次）");
            }
            // Cleared whether or not the cooldown allowed the aggressive path, so the next
            // ensure() call attempts both channels immediately.
            failCount = 0;
            lastA2dpAttempt = 0;
            lastHfpAttempt = 0;
        }
        return result;
    }

    /**
     * -1 marks a read error in the log, distinct from zero bonded devices.
     */
    private int bondedCount() {
        try { return adapter.getBondedDevices().size(); } catch (Throwable t) { return -1; }
    }

    /* ──────────────────────────── profile 代理管理 ──────────────────────────── */

    private void warmUpProxies() {
        // Requests every profile proxy with one latch each; a listener counts its latch down once.
        // A profile whose proxy never connects leaves its latch at 1, so awaitProxies waits the
        // full timeout on it.
        if (adapter == null) return;
        for (int p : PROFILES) {
            final CountDownLatch latch = new CountDownLatch(1);
            latches.put(p, latch);
            try {
                adapter.getProfileProxy(ctx, new BluetoothProfile.ServiceListener() {
                    @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        proxies.put(profile, proxy);
                        latch.countDown();
                        Logx.i("蓝牙 profile 就绪: " + profile + " -> " + proxy.getClass().getSimpleName());
                    }
                    @Override public void onServiceDisconnected(int profile) {
                        proxies.remove(profile);
                        Logx.e("蓝牙 profile 断开: " + profile);
                    }
                }, p);
            } catch (Throwable t) { Logx.e("getProfileProxy(" + p + ") 失败: " + t); }
        }
    }

    /**
     * Waits on each latch in turn with the same timeout, so the worst case is 4 latches × 4000 ms
     * = 16 s inside ensure(). Interruptions and errors are ignored.
     */
    private void awaitProxies(long ms) {
        for (Map.Entry<Integer, CountDownLatch> e : latches.entrySet()) {
            try { e.getValue().await(ms, TimeUnit.MILLISECONDS); } catch (Throwable ignored) {}
        }
    }

    /** Android 12+ 需要 BLUETOOTH_CONNECT 权限；检查本身出错时按有权限处理。 */
    private static boolean hasConnectPermission() {
        // Below Android 12 no runtime permission is needed, and ctxHolder is not read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            // Only PERMISSION_GRANTED counts as granted. ctxHolder must already be set by a
            // constructor.
            return androidx.core.content.ContextCompat.checkSelfPermission(ctxHolder, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            // An exception during the check is treated as granted.
            return true;
        }
    }

    /** 目标设备在任一 profile 上已连即返回 true（见 profileState）。 */
    private boolean anyProfileConnected(BluetoothDevice dev) {
        // Uses profileState, so for a profile without a proxy the adapter-wide state counts, not
        // just this device's state.
        for (int p : PROFILES) if (profileState(p, dev) == BluetoothProfile.STATE_CONNECTED) return true;
        return false;
    }

    /** 若 profile 代理为空，再试一次预热；已非空就直接返回，省掉 latch 等待。 */
    private void ensureProxies(long timeoutMs) {
        // Returns as soon as any proxy exists, even if others are missing, so the 4-profile wait
        // only happens when none are available.
        if (!proxies.isEmpty()) return;
        Logx.i("蓝牙 profile 未就绪，重新获取");
        warmUpProxies();
        awaitProxies(timeoutMs);
    }

    /* ──────────────────────────── 目标查找 ──────────────────────────── */

    @SuppressLint("MissingPermission")
    private BluetoothDevice findTarget(Config cfg) {
        // An empty MAC disables MAC matching, and an empty trimmed name disables name matching;
        // with both empty nothing matches.
        String mac = cfg.btMacUpper();
        String nameKw = cfg.btName == null ? "" : cfg.btName.trim();

        // 1) 已配对列表
        try {
            // Bonded devices are searched before scanned ones, so a bonded match wins.
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) for (BluetoothDevice d : bonded) {
                if (matches(d, mac, nameKw)) return d;
            }
        } catch (Throwable ignored) {}

        // 2) 扫描发现的设备
        synchronized (discovered) {
            for (BluetoothDevice d : discovered)
                if (matches(d, mac, nameKw)) return d;
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private static boolean matches(BluetoothDevice d, String mac, String nameKw) {
        // The MAC must equal the address and the name must equal the whole device name, both
        // compared case-insensitively.
        if (d == null) return false;
        if (!mac.isEmpty() && mac.equalsIgnoreCase(d.getAddress())) return true;
        if (!nameKw.isEmpty()) {
            try {
                String n = d.getName();
                if (n != null && n.equalsIgnoreCase(nameKw)) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Falls back to the address when the name is null, blank or cannot be read.
     */
    private static String safeName(BluetoothDevice d) {
        try {
            String n = d.getName();
            return (n == null || n.trim().isEmpty()) ? d.getAddress() : n.trim();
        } catch (Throwable t) { return d.getAddress(); }
    }

    /* ──────────────────────────── 状态 ──────────────────────────── */

    public static final class State {
        /**
         * Defaults to false; only state() sets it, to true for no target or a confirmed
         * connection.
         */
        public boolean connected;
        public String name = "";
        public String mac = "";
        public String detail = "";
    }

    public static final class DeviceInfo {
        public final String name;
        public final String mac;
        public final boolean connected;
        public DeviceInfo(String name, String mac, boolean connected) {
            this.name = name; this.mac = mac; this.connected = connected;
        }
        /**
         * Example: name "Car", connected true gives "Car  <mac>  ● 已连接"; a blank name prints
         * "(未命名)".
         */
        public String label() {
            String n = (name == null || name.trim().isEmpty()) ? "(未命名)" : name.trim();
            return n + "  " + mac + (connected ? "  ● 已连接" : "");
        }
    }

    /** 当前已连接的蓝牙设备名称，用「、」拼起来；没有名称时用 MAC。 */
    public String connectedNames() {
        // Returns an empty string when no bonded device reports connected.
        StringBuilder sb = new StringBuilder();
        for (DeviceInfo d : listBonded()) {
            if (!d.connected) continue;
            if (sb.length() > 0) sb.append("、");
            sb.append(d.name == null || d.name.trim().isEmpty() ? d.mac : d.name.trim());
        }
        return sb.toString();
    }

    /** 枚举系统已配对的蓝牙设备，并标注每台的实际连接状态。
     * 任何一个 profile proxy 报 STATE_CONNECTED 都算这台设备已连。 */
    @SuppressLint("MissingPermission")
    public List<DeviceInfo> listBonded() {
        // Only proxies currently in the map are asked, so with no proxies every bonded device is
        // listed as not connected.
        List<DeviceInfo> out = new ArrayList<>();
        if (adapter == null) return out;
        Set<BluetoothDevice> bonded = null;
        try { bonded = adapter.getBondedDevices(); }
        catch (Throwable t) { Logx.e("读取已配对设备失败: " + t); }
        if (bonded == null) return out;

        for (BluetoothDevice d : bonded) {
            String n = null;
            try { n = d.getName(); } catch (Throwable ignored) {}
            boolean isConn = false;
            for (Map.Entry<Integer, BluetoothProfile> e : proxies.entrySet()) {
                try {
                    if (e.getValue().getConnectionState(d) == BluetoothProfile.STATE_CONNECTED) {
                        isConn = true; break;
                    }
                } catch (Throwable ignored) {}
            }
            out.add(new DeviceInfo(n, d.getAddress(), isConn));
        }
        return out;
    }

    /**
     * Unlike ensure(), this does not check cfg for null. A config without a target reports
     * connected=true, so ensure() treats it as done.
     */
    public State state(Config cfg) {
        State st = new State();
        if (!cfg.hasBtTarget()) { st.connected = true; st.detail = "未配置蓝牙"; return st; }
        if (!hasConnectPermission()) {
            st.detail = "缺少「附近设备」权限，打开 App 授权后自动恢复";
            if (!btPermWarned) {
                btPermWarned = true;
                Logx.e("蓝牙: 缺少 BLUETOOTH_CONNECT 权限，state() 跳过");
            }
            return st;
        }
        if (adapter == null) { st.detail = "无蓝牙适配器"; return st; }
        if (!adapter.isEnabled()) { st.detail = "蓝牙未开启"; return st; }

        BluetoothDevice dev = findTarget(cfg);
        if (dev == null) { st.detail = "目标设备未配对/未发现"; return st; }
        st.mac = dev.getAddress();
        try { st.name = dev.getName(); } catch (Throwable ignored) {}

        if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
            st.detail = "未配对(" + st.mac + ")"; return st;
        }

        // Each of these is -1 when the query throws.
        int a2dp = profileState(PROFILE_A2DP, dev);
        int hfp = profileState(PROFILE_HEADSET, dev);
        int sink = profileState(PROFILE_A2DP_SINK, dev);
        int hfc = profileState(PROFILE_HEADSET_CLIENT, dev);

        // These are this device's states (adapter-wide only for a profile without a proxy). The
        // further checks below only run when all four report not connected.
        boolean conn = (a2dp == BluetoothProfile.STATE_CONNECTED
                || hfp == BluetoothProfile.STATE_CONNECTED
                || sink == BluetoothProfile.STATE_CONNECTED
                || hfc == BluetoothProfile.STATE_CONNECTED);

        // profile 总表可能误报未连：再逐个代理查 getConnectionState(dev)
        if (!conn) {
            // Asks every proxy in the map about this device.
            for (Map.Entry<Integer, BluetoothProfile> e : proxies.entrySet()) {
                try {
                    if (e.getValue().getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED) {
                        conn = true;
                        Logx.i("蓝牙: profile 总表误报未连，代理确认实际已连");
                        break;
                    }
                } catch (Throwable ignored) {}
            }
        }

        // 最后用隐藏的 BluetoothDevice.isConnected() 查底层链路状态
        if (!conn) {
            try {
                // The hidden method is looked up by name through reflection; any failure leaves
                // conn false.
                Method m = BluetoothDevice.class.getMethod("isConnected");
                m.setAccessible(true);
                if (Boolean.TRUE.equals(m.invoke(dev))) {
                    conn = true;
                    Logx.i("蓝牙: profile 全部漏报，系统底层确认链路已连 → 按已连接处理");
                }
            } catch (Throwable ignored) {}
        }

        // connected reflects the first check that succeeded: the four profiles, then the proxies,
        // then the low-level link.
        st.connected = conn;
        // The bracketed states are the four values above, even when conn came from a fallback
        // check.
        st.detail = (conn ? "已连接 " : "已配对 ") + st.mac
                + " [A2DP=" + stName(a2dp)
                + " HFP=" + stName(hfp)
                + " Sink=" + stName(sink)
                + " HF客户端=" + stName(hfc) + "]";
        return st;
    }

    /** 查设备在某个 profile 上的连接状态：有代理问代理，没有代理时用该 profile 的总体状态；出错返回 -1。 */
    private int profileState(int profile, BluetoothDevice dev) {
        // Returns -1 on any exception, including a null adapter on the fallback path; stName shows
        // -1 as "?".
        try {
            BluetoothProfile p = proxies.get(profile);
            return p != null ? p.getConnectionState(dev) : adapter.getProfileConnectionState(profile);
        } catch (Throwable t) { return -1; }
    }

    /** 对端是否声明了 Audio Source(0000110A) 服务。 */
    @SuppressLint("MissingPermission")
    private static boolean remoteIsAudioSource(BluetoothDevice d) {
        try {
            // A null UUID list, or an exception while reading it, counts as not an audio source.
            ParcelUuid[] uuids = d.getUuids();
            if (uuids == null) return false;
            for (ParcelUuid pu : uuids)
                if (AUDIO_SOURCE_UUID.equals(pu.getUuid())) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** 音频通道选择：有 Sink 代理且对端为音频源（或没有 A2DP 代理）时用 A2DP Sink，否则用 A2DP。 */
    private int pickAudioProfile(BluetoothDevice d) {
        // Example: if Sink and A2DP proxies both exist and the remote advertises an audio source,
        // Sink is chosen. If only a Sink proxy exists, Sink is chosen regardless of the remote.
        // Otherwise A2DP is returned even when it has no proxy.
        if (proxies.containsKey(PROFILE_A2DP_SINK)
                && (remoteIsAudioSource(d) || !proxies.containsKey(PROFILE_A2DP)))
            return PROFILE_A2DP_SINK;
        return PROFILE_A2DP;
    }

    /** 通话通道选择：有 HF 客户端代理且对端为音频源（或没有 HFP 代理）时用 HF 客户端，否则用 HFP。 */
    private int pickHfpProfile(BluetoothDevice d) {
        // Same rule as pickAudioProfile, applied to the HF-client and HFP proxies.
        if (proxies.containsKey(PROFILE_HEADSET_CLIENT)
                && (remoteIsAudioSource(d) || !proxies.containsKey(PROFILE_HEADSET)))
            return PROFILE_HEADSET_CLIENT;
        return PROFILE_HEADSET;
    }

    private static String profileName(int profile) {
        switch (profile) {
            case PROFILE_A2DP: return "A2DP";
            case PROFILE_HEADSET: return "HFP";
            case PROFILE_A2DP_SINK: return "A2DP接收(Sink)";
            case PROFILE_HEADSET_CLIENT: return "HFP免提客户端";
            // Unknown ids are printed as "P" plus the number.
            default: return "P" + profile;
        }
    }

    private static String stName(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED: return "已连";
            case BluetoothProfile.STATE_CONNECTING: return "连接中";
            case BluetoothProfile.STATE_DISCONNECTING: return "断开中";
            case BluetoothProfile.STATE_DISCONNECTED: return "未连";
            default: return "?";
        }
    }

    /* ──────────────────────────── connect / setPriority 反射 ──────────────────────────── */

    private boolean callSetPriority(BluetoothProfile proxy, BluetoothDevice dev, int priority) {
        // A non-Boolean return (for example, null from a void method) counts as success; a missing
        // method or failed call returns false.
        try {
            Method m = proxy.getClass().getMethod("setPriority", BluetoothDevice.class, int.class);
            m.setAccessible(true);
            Object r = m.invoke(proxy, dev, priority);
            return !(r instanceof Boolean) || (Boolean) r;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Only an actual Boolean true counts as success. A null or other return value is false, and
     * reflection errors are logged.
     */
    private boolean callProfile(BluetoothProfile proxy, String method, BluetoothDevice dev) {
        try {
            Method m = proxy.getClass().getMethod(method, BluetoothDevice.class);
            m.setAccessible(true);
            Object r = m.invoke(proxy, dev);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) {
            Logx.e("反射 " + proxy.getClass().getSimpleName() + "." + method + " 失败: " + t);
            return false;
        }
    }

    /* ──────────────────────────── 工具 ──────────────────────────── */

    private static String bondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDED: return "已配对";
            case BluetoothDevice.BOND_BONDING: return "配对中";
            case BluetoothDevice.BOND_NONE: return "未配对";
            default: return String.valueOf(state);
        }
    }

    /**
     * Sleeps on the calling thread; an interrupt ends the sleep early and is not propagated.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /**
     * Unregisters the scan receiver and closes every current proxy. After this the proxies map is
     * empty, so a later ensure() goes through ensureProxies and requests proxies again.
     */
    public void release() {
        try { ctx.unregisterReceiver(discoveryRx); } catch (Throwable ignored) {}
        for (Map.Entry<Integer, BluetoothProfile> e : proxies.entrySet()) {
            try { adapter.closeProfileProxy(e.getKey(), e.getValue()); } catch (Throwable ignored) {}
        }
        proxies.clear();
    }
}
