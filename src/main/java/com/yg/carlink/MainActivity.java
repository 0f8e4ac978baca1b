/*
 * Settings and status screen for the car link guard: the user edits WiFi and Bluetooth targets and
 * switches, which are stored through Config, and starts or stops LinkService. A main-thread
 * Runnable redraws the status every second from LinkService's static fields and Logx, and nudges
 * the service while a target is still down. Root, export, upload and device-reading work runs on
 * short-lived threads; each hands its result back through runOnUiThread and checks isFinishing
 * first. Config is reloaded before every read or change instead of being cached, and
 * bindingSwitches mutes the switch listeners while the code sets switches itself. onCreate must
 * apply the theme before super.onCreate, then bind views, load values and attach listeners, in
 * that order.
 */
package com.yg.carlink;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes tie each result back to its request: REQ_OVERLAY is matched in
     * onActivityResult, and REQ_LOC and REQ_BT_CONNECT are matched in onRequestPermissionsResult.
     */
    private static final int REQ_LOC = 1001;
    private static final int REQ_OVERLAY = 1002;
    private static final int REQ_BT_CONNECT = 1003;
    private static final int REQ_NOTIFY = 1004;

    /**
     * Text fields copied into Config by saveConfig and switchTheme; etInterval holds whole
     * seconds, not milliseconds.
     */
    private TextInputEditText etSsid, etPsk, etBtMac, etBtName, etInterval;
    /** WiFi SSID 输入框（挂着一键读当前 WiFi 的末端图标） */
    private TextInputLayout tilSsid;
    /** 蓝牙 MAC 输入框（挂着列出已配对蓝牙的末端图标） */
    private TextInputLayout tilBtMac;
    /**
     * The checked button id of tgKeyMgmt maps to the strings WPA, WEP or NONE, and the checked id
     * of tgUiMode maps to uiMode 1, 2 or 3.
     */
    private MaterialButtonToggleGroup tgKeyMgmt, tgUiMode;
    private MaterialSwitch swRootWifi, swToggle, swOverlay, swAutoZlink, swAutoUpdate,
            swOverlayDetail;
    private TextView tvBadge, tvWifiState, tvBtState, tvLog, tvRootState, tvDaemonState, tvThemeName;
    private ScrollView svLog;
    private MaterialButton btnSave, btnNow, btnStop, btnRoot, btnDaemon, btnSystem, btnClear, btnBtSettings, btnSettings, btnExport, btnUploadLog,
            btnFixIcon, btnResetOverlay;
    private View dotWifi, dotBt;
    /**
     * One swatch per theme index 0 to 4; paintSwatches and wireEvents loop over the array length,
     * so it must match the number of swatch views bound.
     */
    private final View[] swatches = new View[5];

    /**
     * Main-looper handler, so refresh and everything it calls touch views on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Time of the last kickNow, from any caller; updateUi waits more than 10 000 ms after it
     * before kicking again on its own.
     */
    private long lastKick = 0;
    /**
     * Counts refresh ticks so the daemon status is re-read only on every fifth tick.
     */
    private int tickCount = 0;
    /**
     * Stays false until the first root check finishes; it is written on the UI thread in
     * checkRootInBackground and gates installDaemon, confirmSystemApp and the daemon status poll.
     */
    private volatile boolean rootOk = false;
    /** 同步开关状态时抑制监听，免得触发保存 */
    private boolean bindingSwitches = false;

    /** 打开界面自动上传日志的去重时间戳，5 分钟内不重复 */
    private static long lastOpenUpload = 0;

    /**
     * Reposts itself 1000 ms after each run, so the chain continues until onPause removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            updateUi();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * The order here matters: the theme before super.onCreate, the layout before bindViews, and
     * bindViews before loadConfig and wireEvents, which both use the bound fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 主题按 Config 里的值选，setTheme 得在 super.onCreate 之前
        setTheme(Config.themeRes(Config.load(this).themeIndex));
        super.onCreate(savedInstanceState);
        // adjustResize + stateAlwaysHidden：进入界面时不自动弹软键盘
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);
        // 把初始焦点给到内容根而不是某个输入框：这样首开不自动弹键盘，
        // 用户得点输入框才出来。
        View contentRoot = findViewById(android.R.id.content);
        if (contentRoot != null) {
            contentRoot.setFocusableInTouchMode(true);
            contentRoot.requestFocus();
        }

        // loadConfig runs before wireEvents, so filling in the switches cannot reach a listener
        // that would save.
        bindViews();
        loadConfig();
        wireEvents();

        // Android takes one permission request at a time, so only the first missing one is asked
        // here; onRequestPermissionsResult asks for the next when its result comes back.
        if (!askLocation() && !askBtConnect()) askNotifications();
        // Root detection runs in the background; rootOk stays false until it reports back.
        checkRootAsync();

        // 保存过目标就起守护服务；悬浮窗开关开着也补一次
        Config c = Config.load(this);
        // enabled is set by saveConfig and cleared by the stop button, so the service is only
        // restarted here for a target that was saved.
        if (c.enabled) LinkService.startSelf(this);
        if (c.overlayEnabled) {
            // Showing the overlay runs on its own thread, off the UI thread.
            new Thread(() -> OverlayService.ensurePermissionAndShow(this), "carlink-overlay").start();
        }
        // 打开界面时连接异常就上传一次日志
        uploadLogOnOpen(c);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps only one refresh chain alive, even if onResume runs twice without
        // an onPause in between.
        ui.removeCallbacks(refresh);
        ui.post(refresh);
        // 回到前台就把守护拉起来
        if (Config.load(this).enabled) {
            LinkService.startSelf(this);
            // Forces an immediate attempt and resets lastKick, which delays the next automatic
            // kick by 10 s.
            kickNow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the once-per-second polling while the screen is not visible.
        ui.removeCallbacks(refresh);
    }

    private void bindViews() {
        etSsid = findViewById(R.id.etSsid);
        etPsk = findViewById(R.id.etPsk);
        etBtMac = findViewById(R.id.etBtMac);
        etBtName = findViewById(R.id.etBtName);
        etInterval = findViewById(R.id.etInterval);
        tilSsid = findViewById(R.id.tilSsid);
        tilBtMac = findViewById(R.id.tilBtMac);
        tgKeyMgmt = findViewById(R.id.tgKeyMgmt);
        tgUiMode = findViewById(R.id.tgUiMode);
        swRootWifi = findViewById(R.id.swRootWifi);
        swToggle = findViewById(R.id.swToggle);
        swOverlay = findViewById(R.id.swOverlay);
        swAutoZlink = findViewById(R.id.swAutoZlink);
        swAutoUpdate = findViewById(R.id.swAutoUpdate);
        swOverlayDetail = findViewById(R.id.swOverlayDetail);
        tvBadge = findViewById(R.id.tvBadge);
        tvWifiState = findViewById(R.id.tvWifiState);
        tvBtState = findViewById(R.id.tvBtState);
        tvLog = findViewById(R.id.tvLog);
        svLog = findViewById(R.id.svLog);
        tvRootState = findViewById(R.id.tvRootState);
        tvDaemonState = findViewById(R.id.tvDaemonState);
        tvThemeName = findViewById(R.id.tvThemeName);
        dotWifi = findViewById(R.id.dotWifi);
        dotBt = findViewById(R.id.dotBt);
        btnSave = findViewById(R.id.btnSave);
        btnNow = findViewById(R.id.btnNow);
        btnStop = findViewById(R.id.btnStop);
        btnExport = findViewById(R.id.btnExport);
        btnUploadLog = findViewById(R.id.btnUploadLog);
        btnRoot = findViewById(R.id.btnRoot);
        btnDaemon = findViewById(R.id.btnDaemon);
        btnSystem = findViewById(R.id.btnSystem);
        btnClear = findViewById(R.id.btnClear);
        btnFixIcon = findViewById(R.id.btnFixIcon);
        btnResetOverlay = findViewById(R.id.btnResetOverlay);
        btnBtSettings = findViewById(R.id.btnBtSettings);
        btnSettings = findViewById(R.id.btnSettings);
        swatches[0] = findViewById(R.id.swatch0);
        swatches[1] = findViewById(R.id.swatch1);
        swatches[2] = findViewById(R.id.swatch2);
        swatches[3] = findViewById(R.id.swatch3);
        swatches[4] = findViewById(R.id.swatch4);
        // Lets tvLog scroll its own text; svLog handles scrolling of the whole log area.
        tvLog.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Copies Config into the widgets; null strings become empty fields, and the interval is shown
     * in whole seconds, e.g. 7500 ms becomes "7" through integer division.
     */
    private void loadConfig() {
        Config c = Config.load(this);
        etSsid.setText(c.ssid == null ? "" : c.ssid);
        etPsk.setText(c.psk == null ? "" : c.psk);
        etBtMac.setText(c.btMac == null ? "" : c.btMac);
        etBtName.setText(c.btName == null ? "" : c.btName);
        etInterval.setText(String.valueOf(c.intervalMs / 1000));

        // WPA is the default: any keyMgmt other than WEP or NONE, compared without regard to case
        // and including null, selects btnWpa.
        int keyId = R.id.btnWpa;
        if ("WEP".equalsIgnoreCase(c.keyMgmt)) keyId = R.id.btnWep;
        else if ("NONE".equalsIgnoreCase(c.keyMgmt)) keyId = R.id.btnNone;
        tgKeyMgmt.check(keyId);

        // The flag is raised around every programmatic setChecked and toggle change so the
        // checked-change handlers return without saving.
        bindingSwitches = true;
        swRootWifi.setChecked(c.useRootWifi);
        swToggle.setChecked(c.toggleRadioOnFail);
        swOverlay.setChecked(c.overlayEnabled);
        swAutoZlink.setChecked(c.autoOpenZlink);
        swAutoUpdate.setChecked(c.autoUpdate);
        swOverlayDetail.setChecked(c.overlayDetail);
        // uiMode 1 selects Day, 3 selects Auto, and any other value, 2 or an unset 0, selects
        // Night.
        tgUiMode.check(c.uiMode == 1 ? R.id.btnModeDay : c.uiMode == 3 ? R.id.btnModeAuto : R.id.btnModeNight);
        bindingSwitches = false;

        paintSwatches();
    }

    /**
     * Attaches all click and change handlers; each switch handler saves its own field straight
     * away, while text fields are saved only by the Save and Connect-now buttons.
     */
    private void wireEvents() {
        // Save and Connect now do the same work in a different order; both stop before starting
        // the service if saveConfig rejects the input because no target is set.
        btnSave.setOnClickListener(v -> { if (saveConfig()) { LinkService.startSelf(this); toast("已保存，守护已启动"); kickNow(); } });
        btnNow.setOnClickListener(v -> { if (saveConfig()) { LinkService.startSelf(this); kickNow(); toast("正在尝试连接…"); } });
        // Stopping sets enabled false and userStopped true, stops the service and cancels the
        // keep-alive job, and then redraws at once so the badge does not wait for the next tick.
        btnStop.setOnClickListener(v -> {
            Config cc = Config.load(this);
            cc.enabled = false;
            cc.userStopped = true;
            cc.save(this);
            LinkService.stopSelfStatic(this);
            KeepAliveJobService.cancel(this); // 取消拉活兜底
            toast("守护已停止（下次开机仍会自动启动）");
            updateUi();
        });
        // 输入框后面有个图标：点击一键读系统里存的 WiFi 密码 / 已配对蓝牙
        tilSsid.setEndIconOnClickListener(v -> readCurrentWifi());
        tilBtMac.setEndIconOnClickListener(v -> pickBondedBt());
        // The result appears later on tvRootState and tvDaemonState, when checkRootInBackground
        // finishes.
        btnRoot.setOnClickListener(v -> { checkRootAsync(); toast("正在检测 root…"); });
        btnDaemon.setOnClickListener(v -> installDaemon());
        btnSystem.setOnClickListener(v -> confirmSystemApp());
        btnExport.setOnClickListener(v -> showExportDialog());
        // Config is loaded on the UI thread and handed to the upload thread; the result only goes
        // into the log that the refresh loop shows.
        btnUploadLog.setOnClickListener(v -> {
            Config uc = Config.load(this);
            Logx.i("手动上传日志: 开始");
            new Thread(() -> uploadLogManually(uc), "carlink-manual-log").start();
        });
        // The dash is only shown until the next refresh, which replaces it with Logx.tail whenever
        // the two differ.
        btnClear.setOnClickListener(v -> { Logx.clear(); tvLog.setText("—"); });
        btnFixIcon.setOnClickListener(v -> {
            toast("正在修复…");
            // root 操作放后台线程，结果切回 UI 弹框显示
            new Thread(this::fixIconInBackground, "carlink-fixicon").start();
        });
        // Forces the overlay on at its default position, whatever the switch showed before.
        btnResetOverlay.setOnClickListener(v -> {
            // 一键回默认位置 + 强制开悬浮窗
            Config rc = Config.load(this);
            rc.resetOverlayPos();
            rc.overlayEnabled = true;
            rc.save(this);
            // 先隐藏再重新显示
            OverlayService.hide(this);
            new Thread(() -> OverlayService.ensurePermissionAndShow(this), "carlink-overlay").start();
            // The switch is moved under bindingSwitches so onOverlayToggled does not reset and
            // save a second time.
            bindingSwitches = true;
            swOverlay.setChecked(true); // 强制开关也开到位
            bindingSwitches = false;
            toast("悬浮窗已回到默认位置");
        });
        btnBtSettings.setOnClickListener(v -> openBtSettings());
        btnSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        // Every handler starts by checking bindingSwitches, so these fire only for changes the
        // user makes.
        swOverlay.setOnCheckedChangeListener((b, on) -> onOverlayToggled(b, on));
        swAutoZlink.setOnCheckedChangeListener((b, on) -> onAutoZlinkToggled(b, on));
        swAutoUpdate.setOnCheckedChangeListener((b, on) -> onAutoUpdateToggled(b, on));
        swOverlayDetail.setOnCheckedChangeListener((b, on) -> onOverlayDetailToggled(b, on));
        // onUiModeChecked ignores unchecked events, so moving from one mode button to another
        // saves only once.
        tgUiMode.addOnButtonCheckedListener((group, id, checked) -> onUiModeChecked(group, id, checked));

        // idx is a final copy of i so each lambda keeps its own theme index.
        for (int i = 0; i < swatches.length; i++) {
            final int idx = i;
            swatches[i].setOnClickListener(v -> switchTheme(idx));
        }
    }

    /** 把当前色板索引存进 Config 再 recreate；预存 EditText，免得重建把没保存的字丢了 */
    private void switchTheme(int idx) {
        // Picking the theme already in use returns early, which avoids a needless recreate.
        Config c = Config.load(this);
        if (c.themeIndex == idx) return;
        // Text is normalised the same way saveConfig does it, so the recreated screen reloads the
        // same values through loadConfig.
        c.ssid = text(etSsid).trim();
        c.psk = text(etPsk);
        c.btMac = text(etBtMac).trim().toUpperCase();
        c.btName = text(etBtName).trim();
        c.themeIndex = idx;
        c.save(this);
        // idx always comes from the swatch loop, so it stays within 0 to 4.
        Logx.i("配色切换: " + Config.THEME_NAMES[idx]);
        // 主动重建以立即换主题色
        recreate();
    }

    /** 色板按 Config.swatchColor(i) 画实心圆；选中项加白色描边 */
    private void paintSwatches() {
        // Each swatch gets a fresh oval drawable; only the selected index gets a white ring 3 dp
        // wide.
        Config c = Config.load(this);
        int sel = c.themeIndex;
        for (int i = 0; i < swatches.length; i++) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Config.swatchColor(i));
            int stroke = (i == sel) ? 3 : 0;
            if (stroke > 0) bg.setStroke(dp(stroke), 0xFFFFFFFF);
            swatches[i].setBackground(bg);
        }
        // The index is clamped to 0 to 4 only for the name lookup, e.g. 7 shows the name at index
        // 4, while no swatch is outlined for it.
        tvThemeName.setText(Config.THEME_NAMES[Math.max(0, Math.min(4, sel))]);
    }

    /**
     * Converts dp to pixels with rounding, e.g. 3 dp at density 1.5 is 4.5, which rounds to 5 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns "?" on any failure instead of throwing.
     */
    private String appVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 导出日志：分享文件、复制到剪贴板或保存到 /sdcard/Download */
    private void showExportDialog() {
        // The position of an item is its which value: 0 shares a basic report, 1 shares with
        // shareMode true, 2 copies to the clipboard, and 3 saves a basic report to the sdcard.
        String[] items = {"分享日志文件（含设备信息）", "分享日志文件（含 dumpsys，最详细）",
                "复制日志到剪贴板", "保存到 /sdcard/Download"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("导出日志")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) doExport(false, false);
                    else if (which == 1) doExport(true, false);
                    else if (which == 2) copyLog();
                    else doExport(false, true);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void doExport(boolean shareMode, boolean saveToSdcard) {
        // shareMode picks the toast text and is also passed on to Logx.exportReport.
        toast(shareMode ? "正在收集系统信息…" : "正在生成…");
        new Thread(() -> {
            // The report is built on this worker thread; a null file means export failed, and no
            // copy or share is tried.
            File f = Logx.exportReport(this, shareMode);
            // sdcard 拷贝要走 root shell，放在后台线程
            String sdcardMsg = (saveToSdcard && f != null) ? copyToSdcard(f) : null;
            runOnUiThread(() -> {
                // Skips all UI work if the activity is closing while the export is running.
                if (isFinishing()) return;
                if (f == null) {
                    toast("导出失败，看 logcat");
                    return;
                }
                if (saveToSdcard) {
                    toast(sdcardMsg != null ? sdcardMsg : "保存失败");
                } else {
                    shareFile(f);
                }
            });
        }, "carlink-export").start();
    }

    /** 用 root shell 把日志文件复制到 /sdcard/Download/ */
    private String copyToSdcard(File src) {
        if (!RootShell.isRoot()) {
            return "保存到 /sdcard 需要 root";
        }
        // The copy keeps the report's file name, and -f overwrites an older file with the same
        // name.
        String dest = "/sdcard/Download/" + src.getName();
        RootShell.Result r = RootShell.exec(
                "mkdir -p /sdcard/Download; " +
                "cp -f \"" + src.getAbsolutePath() + "\" \"" + dest + "\"; " +
                "ls -l \"" + dest + "\"", 15000);
        // Success is judged only by the trailing ls -l listing that contains the file name;
        // otherwise its stdout and stderr are joined into the failure message.
        if (r.out.contains(src.getName())) {
            Logx.i("日志已保存: " + dest);
            return "已保存到 " + dest;
        }
        return "保存失败: " + r.out.trim() + r.err.trim();
    }

    private void shareFile(File f) {
        try {
            // The authority is the package name plus .fileprovider and must match the provider
            // declared for the app; FileProvider throws for files outside its configured paths,
            // which lands in the catch.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "CarLink 排障日志");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // 正文也放进 EXTRA_TEXT，接收方只认文本也能看到
            send.putExtra(Intent.EXTRA_TEXT, Logx.dump());
            // The read grant lets the chosen receiver open the content URI without its own storage
            // access.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "分享日志"));
        } catch (Throwable t) {
            Logx.e("分享失败: " + t);
            // Any failure, including building the URI, falls back to putting the log on the
            // clipboard.
            copyLog(); // 分享不可用就退回复制
        }
    }

    /** 读当前 WiFi：SSID + 密码，后台线程跑 */
    private void readCurrentWifi() {
        toast("正在读取当前 WiFi…");
        new Thread(this::readWifiInBackground, "carlink-read-wifi").start();
    }

    /** 后台读 WifiConnector 三个字段（ssid/ip/psk），切回 UI 填输入框 */
    private void readWifiInBackground() {
        // All three WifiConnector reads run on this thread; the code then calls isEmpty on each
        // without a null check.
        WifiConnector wc = new WifiConnector(this);
        String ssid = wc.currentSsid();
        String ip = wc.currentIp();
        String psk = wc.currentPsk();
        runOnUiThread(() -> {
            if (isFinishing()) return;
            String msg;
            // An empty SSID is reported as no WiFi, and neither field is changed.
            if (ssid.isEmpty()) {
                msg = "没读到当前 WiFi（可能未连接，或没给定位权限）";
            } else {
                etSsid.setText(ssid);
                // The password field is only overwritten when a password was read, so a password
                // typed by hand is kept otherwise.
                if (!psk.isEmpty()) {
                    etPsk.setText(psk);
                    msg = "已填入 " + ssid + "（密码已自动读取）" + (ip.isEmpty() ? "" : "  " + ip);
                } else {
                    msg = "已填入 " + ssid + (ip.isEmpty() ? "" : "  " + ip) + "，密码请手动填（无 root 或系统加密读不到）";
                }
            }
            toast(msg);
        });
    }

    /** 读已配对蓝牙：后台线程跑，弹框列出后点选填进 etBtMac + etBtName */
    private void pickBondedBt() {
        toast("正在读取已配对设备…");
        new Thread(this::readBondedInBackground, "carlink-read-bt").start();
    }

    /** 后台读 BtConnector.listBonded，切回 UI 弹对话框让用户选 */
    private void readBondedInBackground() {
        // The connector is created here and released right after listing, so it lives only for
        // this one read.
        BtConnector btc = new BtConnector(this);
        // 等约 1.2 秒再读
        try {
            // If the wait is interrupted, the list is read at once rather than giving up.
            Thread.sleep(1200);
        } catch (InterruptedException ignored) {
        }
        List<BtConnector.DeviceInfo> bonded = btc.listBonded();
        btc.release();
        runOnUiThread(() -> showBondedResult(bonded));
    }

    /** 结果出来在 UI 线程弹框 */
    private void showBondedResult(List<BtConnector.DeviceInfo> bonded) {
        if (isFinishing()) return;
        showBondedDialog(bonded);
    }

    /** 在 UI 线程弹配对设备列表对话框 */
    private void showBondedDialog(List<BtConnector.DeviceInfo> bonded) {
        // With no paired devices, a help dialog is shown instead of an empty list.
        if (bonded.isEmpty()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("已配对蓝牙")
                    .setMessage("系统里没有任何已配对设备。\n\n请先到车机「设置 → 蓝牙」里配对一次，配对成功后这里就能直接选。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        String[] labels = new String[bonded.size()];
        // labels is built in the same order as bonded, so which in the click handler indexes the
        // same device.
        for (int i = 0; i < bonded.size(); i++) labels[i] = bonded.get(i).label();
        new MaterialAlertDialogBuilder(this)
                .setTitle("选择已配对的蓝牙设备")
                .setItems(labels, (dialog, which) -> {
                    BtConnector.DeviceInfo sel = bonded.get(which);
                    etBtMac.setText(sel.mac);
                    // A blank or null device name leaves the current name field unchanged.
                    if (sel.name != null && !sel.name.trim().isEmpty()) {
                        etBtName.setText(sel.name.trim());
                    }
                    toast("已填入 " + sel.mac);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 复制日志到剪贴板 */
    private void copyLog() {
        try {
            // If no clipboard service is returned, the method does nothing and shows no toast.
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb != null) {
                cb.setPrimaryClip(ClipData.newPlainText("CarLink log", Logx.dump()));
                toast("日志已复制到剪贴板");
            }
        } catch (Throwable t) {
            toast("复制失败: " + t);
        }
    }

    /**
     * Turns a null Editable into an empty string so callers can trim without a null check.
     */
    private static String text(TextInputEditText e) {
        return e.getText() == null ? "" : e.getText().toString();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds Config from the form and saves it only when a WiFi or Bluetooth target exists; it
     * returns false and writes nothing otherwise.
     */
    private boolean saveConfig() {
        Config c = Config.load(this);
        c.ssid = text(etSsid).trim();
        c.psk = text(etPsk);
        // The MAC is trimmed and upper-cased, e.g. " aa:bb:cc:dd:ee:ff " is stored as
        // AA:BB:CC:DD:EE:FF.
        c.btMac = text(etBtMac).trim().toUpperCase();
        c.btName = text(etBtName).trim();

        int id = tgKeyMgmt.getCheckedButtonId();
        // Any id other than btnWep or btnNone, including no checked button, is stored as WPA.
        c.keyMgmt = (id == R.id.btnWep) ? "WEP" : (id == R.id.btnNone) ? "NONE" : "WPA";

        int sec;
        try {
            sec = Integer.parseInt(text(etInterval).trim());
        } catch (Throwable t) {
            // Text that does not parse, such as an empty field or "abc", falls back to 5 seconds.
            sec = 5;
        }
        // The interval is clamped to 2 to 3600 seconds, e.g. "1" becomes 2 and "9000" becomes
        // 3600, which is 3 600 000 ms.
        if (sec < 2) sec = 2;
        if (sec > 3600) sec = 3600;
        // The field is rewritten with the clamped value even when validation fails below.
        etInterval.setText(String.valueOf(sec));
        // The 1000L multiplier does the multiplication in long arithmetic.
        c.intervalMs = sec * 1000L;

        c.useRootWifi = swRootWifi.isChecked();
        c.toggleRadioOnFail = swToggle.isChecked();
        c.overlayEnabled = swOverlay.isChecked();
        // Saving always arms the guard and clears userStopped, undoing an earlier stop.
        c.enabled = true;
        c.userStopped = false;

        if (!c.hasWifiTarget() && !c.hasBtTarget()) {
            toast("请至少填一个 WiFi 或蓝牙目标");
            return false;
        }
        c.save(this);
        return true;
    }

    private void kickNow() {
        // lastKick is updated before the start attempt, so a failed start still delays the next
        // automatic kick.
        lastKick = System.currentTimeMillis();
        // The NOW action asks an already running LinkService to try a connection right away.
        Intent it = new Intent(this, LinkService.class).setAction(LinkService.ACTION_NOW);
        try {
            // From Android O on, the service is started through startForegroundService; errors are
            // only logged, so callers never see an exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(this, it);
            else startService(it);
        } catch (Throwable t) {
            Logx.e("触发重试失败: " + t);
        }
    }

    private void updateUi() {
        Config c = Config.load(this);
        // armed needs both the saved enabled flag and LinkService.running, so a dead service shows
        // as stopped even while enabled.
        boolean armed = c.enabled && LinkService.running;
        tvBadge.setText(armed ? "守护中" : "已停止");
        tvBadge.setBackgroundResource(armed ? R.drawable.badge_ok : R.drawable.badge_bad);
        tvBadge.setTextColor(ContextCompat.getColor(this,
                armed ? R.color.md_success : R.color.md_error));

        tvWifiState.setText(LinkService.statusWifi == null ? "未连接" : LinkService.statusWifi);
        tvBtState.setText(LinkService.statusBt == null ? "未连接" : LinkService.statusBt);
        // A dot is ok when its link is up, bad when the guard is armed but the link is down, and
        // idle otherwise.
        dotWifi.setBackgroundResource(LinkService.wifiOk ? R.drawable.dot_ok
                : (armed ? R.drawable.dot_bad : R.drawable.dot_idle));
        dotBt.setBackgroundResource(LinkService.btOk ? R.drawable.dot_ok
                : (armed ? R.drawable.dot_bad : R.drawable.dot_idle));

        // 日志自动跟到底（只在内容变化时滚，省去无谓重排）
        String dump = Logx.tail(150);
        if (!dump.equals(tvLog.getText().toString())) {
            tvLog.setText(dump);
            // The scroll is posted so it runs after the new text has been laid out; otherwise it
            // would stop at the old bottom.
            if (svLog != null) svLog.post(new Runnable() {
                @Override public void run() { svLog.fullScroll(View.FOCUS_DOWN); }
            });
        }
        // daemon 状态每 5 秒刷一次
        if ((tickCount++ % 5 == 0) && rootOk) {
            new Thread(this::refreshDaemonStatus, "carlink-status").start();
        }
        // 守护在跑且还有目标没连上时，每 10 秒催一次
        if (armed && (!LinkService.wifiOk || !LinkService.btOk)
                && System.currentTimeMillis() - lastKick > 10_000) {
            kickNow();
        }
    }

    /** 后台读 daemon 状态，切回 UI 显示 */
    private void refreshDaemonStatus() {
        // Runs on the status thread; only the text update moves back to the UI thread.
        String d = RootDaemon.status();
        runOnUiThread(() -> {
            if (!isFinishing()) tvDaemonState.setText(d);
        });
    }

    private void checkRootAsync() {
        new Thread(this::checkRootInBackground, "carlink-root-check").start();
    }

    /** 后台检测 root 和 daemon 状态，必须离开主线程 */
    private void checkRootInBackground() {
        // The root check and status read block, so they stay on this thread; rootOk itself is only
        // changed inside the UI Runnable.
        boolean r = RootShell.isRoot();
        // Without root, the daemon is not queried and a fixed message is shown.
        String d = r ? RootDaemon.status() : "守护进程: 需要 root";
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (isFinishing()) return;
                rootOk = r;
                tvRootState.setText(r ? "root: 可用" : "root: 不可用");
                tvDaemonState.setText(d);
            }
        });
    }

    /** 安装开机守护 + 启动运行时守护进程 */
    private void installDaemon() {
        // Relies on the last finished root check; a root that is available but not yet detected is
        // treated as absent.
        if (!rootOk) {
            toast("没有 root，先点「检测 root」");
            return;
        }
        toast("正在安装…");
        new Thread(this::installDaemonInBackground, "carlink-daemon").start();
    }

    /** 后台装开机脚本、起常驻守护，切回 UI 显示结果 */
    private void installDaemonInBackground() {
        // Order matters: install the boot script, start the daemon, and read the status last so it
        // shows the daemon that was just started.
        String bootResult = RootDaemon.installBootScript(this);
        boolean started = RootDaemon.startRuntimeDaemon();
        String status = RootDaemon.status();
        runOnUiThread(() -> onInstallDaemonDone(status, bootResult, started));
    }

    /**
     * started is whether the runtime daemon came up.
     */
    private void onInstallDaemonDone(String status, String bootResult, boolean started) {
        if (isFinishing()) return;
        tvDaemonState.setText(status);
        new MaterialAlertDialogBuilder(this)
                .setTitle("开机守护")
                .setMessage("开机脚本：" + bootResult
                        + "\n\n常驻守护进程：" + (started ? "已启动" : "启动失败")
                        + "\n\nSuperSU 会在开机时执行 /su/su.d/*.sh；常驻进程不依赖开机脚本，App 被杀 25 秒内自动拉回。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /** 「转系统应用」：root cp 到 /system/priv-app/CarLink/。 */
    private void confirmSystemApp() {
        // The copy starts only from the dialog's positive button, after the same rootOk check as
        // installDaemon.
        if (!rootOk) { toast("没有 root，先点「检测 root」"); return; }
        new MaterialAlertDialogBuilder(this)
                .setTitle("转系统应用")
                .setMessage("会把 APK 复制到 /system/priv-app/CarLink/，重启后不受后台限制，也不依赖 BOOT_COMPLETED。\n\n"
                        + "注意：需要系统分区可写。若 ROM 开了 dm-verity，写入可能导致无法开机，请确认有 TWRP 或线刷包再继续。")
                .setNegativeButton("取消", null)
                .setPositiveButton("继续", (dialog, which) -> doSystemApp())
                .show();
    }

    private void doSystemApp() {
        toast("正在复制…");
        new Thread(this::copyToSystemInBackground, "carlink-sysapp").start();
    }

    /** 后台复制到系统分区；成功则强制开启守护和悬浮窗、装开机脚本、起守护 */
    private void copyToSystemInBackground() {
        String msg = RootDaemon.copyToSystem();
        // Success is recognised only by the returned message starting with 已复制; onSystemAppDone
        // repeats the same prefix check.
        boolean ok = msg.startsWith("已复制");
        if (ok) {
            // On success, Config is changed and saved from this worker thread, switching on both
            // the guard and the overlay.
            Config c = Config.load(this);
            c.enabled = true;
            c.overlayEnabled = true;
            c.save(this);
            RootDaemon.installBootScript(this);
            RootDaemon.startRuntimeDaemon();
            Logx.i("固化完成：已强制启用 + 装开机脚本 + 起守护");
        }
        runOnUiThread(() -> onSystemAppDone(msg));
    }

    private void onSystemAppDone(String msg) {
        if (isFinishing()) return;
        boolean ok = msg.startsWith("已复制");
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this);
        dlg.setTitle(ok ? "复制完成" : "复制失败");
        dlg.setMessage((ok
                ? msg + "\n\n已同时：\n"
                    + "· 强制打开总开关和悬浮窗\n"
                    + "· 装好 su.d 开机脚本\n"
                    + "· 启动常驻守护进程\n\n"
                    + "现在重启，系统会从 /system/priv-app 加载，开机自动连接。"
                    + "\n（不卸载当前版本，万一系统分区版本加载失败，还能用这个兜底）"
                : msg));
        dlg.setNegativeButton("稍后", null);
        // Only a successful copy offers the reboot button, which calls RootDaemon.rebootNow.
        if (ok) dlg.setPositiveButton("立即重启", (dialog, which) -> RootDaemon.rebootNow());
        else dlg.setPositiveButton("知道了", null);
        dlg.show();
    }

    /** 弹框显示修复图标的结果 */
    private void onFixIconDone(String msg) {
        if (isFinishing()) return;
        new MaterialAlertDialogBuilder(this).setTitle("修复图标结果").setMessage(msg).setPositiveButton("知道了", null).show();
    }

    /** 后台跑 RootDaemon.fixIcon，切回 UI 显示结果 */
    private void fixIconInBackground() {
        // The root work stays on the fixicon thread, and only the dialog goes back to the UI
        // thread.
        String msg = RootDaemon.fixIcon();
        runOnUiThread(() -> onFixIconDone(msg));
    }

    /** 手动上传日志，结果写进日志 */
    private void uploadLogManually(Config c) {
        try {
            // A blank or missing token is replaced by the fixed literal before the upload.
            String token = c.giteeToken != null && !c.giteeToken.trim().isEmpty()
                    ? c.giteeToken.trim() : "YOUR_GITEE_TOKEN";
            // The report is built here with the root state checked on this thread; a null URL
            // counts as failure.
            String url = LogUploader.upload(Logx.reportText(this, RootShell.isRoot()), c.updateUrl, token);
            if (url != null) {
                Logx.i("手动上传日志成功: " + url);
            } else {
                Logx.e("手动上传日志失败（看上面日志里的原因）");
            }
        } catch (Throwable t) {
            // Every exception is caught and logged, so the upload thread never ends with an
            // uncaught throwable.
            Logx.e("手动上传日志异常: " + t);
        }
    }

    /** 打开界面时把日志传到当天的 Issue */
    private void uploadLogOnOpenInBackground(Config c) {
        try {
            String token = c.giteeToken != null && !c.giteeToken.trim().isEmpty()
                    ? c.giteeToken.trim() : "YOUR_GITEE_TOKEN";
            Logx.i("打开界面: 检测到异常，上传一次日志到今日 Issue");
            // Goes through uploadDaily instead of upload; its return value is not checked, and
            // only exceptions are logged.
            LogUploader.uploadDaily(Logx.reportText(this, RootShell.isRoot()), c.updateUrl, token);
        } catch (Throwable t) {
            Logx.e("打开界面传日志异常: " + t);
        }
    }

    private void onOverlayToggled(CompoundButton b, boolean on) {
        if (bindingSwitches) return;
        Config c = Config.load(this);
        // The new state and a reset position are saved before the permission check, so a denied
        // permission is undone later in onActivityResult.
        c.overlayEnabled = on;
        // 每次重新开启都回默认位置
        if (on) c.resetOverlayPos();
        c.save(this);
        if (on) {
            // 有悬浮窗权限或有 root 就直接弹，否则走权限页
            if (!Settings.canDrawOverlays(this) && !RootShell.isRoot()) {
                toast("需要「显示在其他应用上层」权限");
                requestOverlayPermission();
                return;
            }
            new Thread(() -> OverlayService.ensurePermissionAndShow(this), "carlink-overlay").start();
            toast("悬浮窗已开启（默认位置），可拖动，长按关闭");
        } else {
            OverlayService.hide(this);
        }
    }

    private void onAutoZlinkToggled(CompoundButton b, boolean on) {
        if (bindingSwitches) return;
        Config c = Config.load(this);
        c.autoOpenZlink = on;
        c.save(this);
        Logx.i("ZLink 自动唤起: " + (on ? "开" : "关"));
    }

    private void onAutoUpdateToggled(CompoundButton b, boolean on) {
        if (bindingSwitches) return;
        Config c = Config.load(this);
        c.autoUpdate = on;
        c.save(this);
        Logx.i("后台自动更新: " + (on ? "开" : "关"));
        // The timer is reset only when the switch is turned on; turning it off just saves the
        // flag.
        if (on) AutoUpdater.resetTimer(this);
    }

    private void onOverlayDetailToggled(CompoundButton b, boolean on) {
        if (bindingSwitches) return;
        Config c = Config.load(this);
        c.overlayDetail = on;
        c.save(this);
        Logx.i("悬浮窗显示名称: " + (on ? "开（显示设备名）" : "关（只显示图标）"));
    }

    private void onUiModeChecked(MaterialButtonToggleGroup group, int id, boolean on) {
        // Unchecked events and programmatic changes are ignored, so each user choice saves once.
        if (!on || bindingSwitches) return;
        Config c = Config.load(this);
        // btnModeDay maps to 1, btnModeNight to 2, and any other id to 3, follow system.
        c.uiMode = (id == R.id.btnModeDay) ? 1 : (id == R.id.btnModeNight) ? 2 : 3;
        c.save(this);
        Logx.i("界面模式: " + (c.uiMode == 1 ? "白天" : c.uiMode == 2 ? "夜间" : "跟随系统"));
        int nightMode = c.uiMode == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : c.uiMode == 2 ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        // The mode is applied through AppCompatDelegate as soon as it is saved.
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    private void openBtSettings() {
        // 优先打开独立的蓝牙设置页；打不开就退到系统设置
        try {
            // If no activity handles the Bluetooth settings action, startActivity throws and the
            // general settings screen is tried next.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            return;
        } catch (Throwable t) {
            Logx.i("独立蓝牙设置打不开: " + t);
        }
        try {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
            toast("此 ROM 没有独立蓝牙设置页，已打开系统设置");
        } catch (Throwable t) {
            toast("系统设置打不开");
        }
    }

    private void requestOverlayPermission() {
        try {
            // The package URI opens this app's own entry on the overlay permission screen; its
            // result comes back in onActivityResult with REQ_OVERLAY.
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), REQ_OVERLAY);
        } catch (Throwable t) {
            toast("请手动到「设置 → 应用 → 显示在其他应用上层」里授权");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A grant shows the overlay at once; a refusal turns the switch back off under
        // bindingSwitches and saves overlayEnabled false so the saved state matches.
        if (requestCode == REQ_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                OverlayService.show(this);
                toast("悬浮窗已开启");
            } else {
                bindingSwitches = true;
                swOverlay.setChecked(false);
                bindingSwitches = false;
                Config c = Config.load(this);
                c.overlayEnabled = false;
                c.save(this);
                toast("没给悬浮窗权限");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked; an empty array, as with a cancelled request, shows
        // nothing.
        if (requestCode == REQ_LOC && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            toast("没给定位权限，8.1 上读不到 WiFi 名称（root 通道不受影响）");
        }
        // For the Bluetooth request, the first result is BLUETOOTH_CONNECT when it was missing and
        // BLUETOOTH_SCAN otherwise.
        if (requestCode == REQ_BT_CONNECT && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            toast("没给附近设备（蓝牙）权限，Android 12+ 上无法自动连接蓝牙");
        }
        if (requestCode == REQ_LOC && !askBtConnect()) askNotifications();
        if (requestCode == REQ_BT_CONNECT) askNotifications();
    }

    /** 请求定位权限；返回是否发出了请求 */
    private boolean askLocation() {
        // Asks only when fine location is not yet granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOC);
            return true;
        }
        return false;
    }

    private boolean askBtConnect() {
        // BLUETOOTH_CONNECT 仅在 API 31+ 才需要
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;

        // Only the Bluetooth permissions still missing are collected, and they are asked for in a
        // single request.
        List<String> ask = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (!ask.isEmpty()) {
            ActivityCompat.requestPermissions(this, ask.toArray(new String[0]), REQ_BT_CONNECT);
            return true;
        }
        return false;
    }

    /** Android 13+ 需要显式申请通知权限 */
    private void askNotifications() {
        // Below API 33 the method returns early and asks for nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
        }
    }

    /** 打开界面自动上传日志。连接一切正常时不上传，连不上才传 */
    private void uploadLogOnOpen(Config c) {
        // Nothing happens unless automatic log upload is on in Config.
        if (!c.autoLogUpload) return;

        // 守护在跑且连接异常才上传，正常时不传
        if (!LinkService.running || (LinkService.wifiOk && LinkService.btOk)) {
            Logx.i("打开界面: 连接正常，不上传日志（仅异常时上传）");
            return;
        }

        // 去重：5 分钟最多自动上传一次，免得频繁重开刷屏
        if (lastOpenUpload != 0 && System.currentTimeMillis() - lastOpenUpload < 5 * 60_000L) return;
        // The timestamp is set before the thread starts, so a failed upload still uses up the
        // 5-minute window.
        lastOpenUpload = System.currentTimeMillis();
        new Thread(() -> uploadLogOnOpenInBackground(c), "carlink-open-log").start();
    }
}
