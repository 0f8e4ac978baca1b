package com.yg.carlink;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;

/**
 * 设置页：更新源、日志上传令牌、自动上传日志开关；检查更新、下载并安装。
 */
public class SettingsActivity extends AppCompatActivity {

    private TextInputEditText etUpdateUrl, etToken;
    private MaterialSwitch swAutoLogUpload;
    private TextView tvUpdateResult;
    /** 最近一次检查到的新版本；没有新版为 null */
    private volatile Updater.Info found;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Config.themeRes(Config.load(this).themeIndex));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        etUpdateUrl = findViewById(R.id.etUpdateUrl);
        etToken = findViewById(R.id.etToken);
        swAutoLogUpload = findViewById(R.id.swAutoLogUpload);
        tvUpdateResult = findViewById(R.id.tvUpdateResult);
        TextView tvVersion = findViewById(R.id.tvVersion);

        Config c = Config.load(this);
        etUpdateUrl.setText(c.updateUrl == null ? "" : c.updateUrl);
        etToken.setText(c.giteeToken == null ? "" : c.giteeToken);
        swAutoLogUpload.setChecked(c.autoLogUpload);
        tvVersion.setText("当前版本 " + BuildConfig.VERSION_NAME + "（v" + Updater.currentVersionCode(this) + "）");

        findViewById(R.id.btnSaveSettings).setOnClickListener(v -> { save(); toast("已保存"); });
        findViewById(R.id.btnCheckUpdate).setOnClickListener(v -> checkUpdate());
        findViewById(R.id.btnInstallUpdate).setOnClickListener(v -> installUpdate());
    }

    private Config save() {
        Config c = Config.load(this);
        c.updateUrl = text(etUpdateUrl).trim();
        c.giteeToken = text(etToken).trim();
        c.autoLogUpload = swAutoLogUpload.isChecked();
        c.save(this);
        return c;
    }

    private void checkUpdate() {
        String url = save().updateUrl;
        tvUpdateResult.setText("正在检查…");
        new Thread(() -> {
            Updater.Info info = Updater.check(url);
            int cur = Updater.currentVersionCode(this);
            String msg;
            if (info == null) {
                msg = "检查失败（看日志里的原因）";
            } else if (info.versionCode > cur) {
                msg = "发现新版本 " + info.summary();
            } else {
                msg = "已是最新（本机 v" + cur + "，远端 v" + info.versionCode + "）";
            }
            found = (info != null && info.versionCode > cur) ? info : null;
            show(msg);
        }, "carlink-check-update").start();
    }

    private void installUpdate() {
        Updater.Info info = found;
        if (info == null) { toast("先点「检查更新」找到新版本"); return; }
        tvUpdateResult.setText("正在下载…");
        new Thread(() -> {
            File apk = Updater.download(this, info);
            show(apk == null ? "下载失败（看日志里的原因）" : Updater.install(this, apk));
        }, "carlink-install-update").start();
    }

    private void show(String msg) {
        runOnUiThread(() -> { if (!isFinishing()) tvUpdateResult.setText(msg); });
    }

    private static String text(TextInputEditText e) {
        return e.getText() == null ? "" : e.getText().toString();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
