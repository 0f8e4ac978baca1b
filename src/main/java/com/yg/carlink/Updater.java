/*
 * Fetches an https update descriptor, turns it into an Info, downloads the referenced APK into the
 * app's private update directory, and installs it. check reads the body with get and picks
 * parseReleases or parseUpdateJson depending on whether a tag_name key is present. Both parsers
 * fill the apkUrl and apkName that download consumes. download passes the name through
 * safeApkName, streams with a size cap and deletes the partial file on any failure. install
 * rejects packages whose package name or signature set differs from the running app, then tries a
 * root pm install before falling back to the system installer intent.
 */
package com.yg.carlink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线更新器：检查并下载新 APK。
 *
 * 支持两种"更新源"地址格式（只接受 https）：
 *   1. GitHub Release API 地址：
 *        → 返回 JSON 里的 tag_name（版本号）和 assets（安装包链接）。
 *   2. 自定义 update.json 地址：
 *        {"versionCode":5,"versionName":"5","apk":"CarLink-v5.apk","notes":"修复..."}
 *        其中 apk 可以是完整 https 地址，也可以只写文件名——文件名会基于
 *        该 update.json 所在的目录自动拼成直链。
 *
 * 安全与稳妥：
 *   - 下载到 update/ 目录，每次下载前先删除同名旧文件。
 *   - 容错：网络失败、JSON 解析失败、下载中断 一律返回 null 并打日志。
 */
public final class Updater {

    /**
     * Timeouts in milliseconds, applied by open to both the descriptor request and the APK
     * download.
     */
    private static final int CONNECT_MS = 12000;
    private static final int READ_MS = 20000;
    /**
     * Checked against the running byte count in download, so it applies even when the server sends
     * no Content-Length: 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024; // 防异常大文件/恶意源

    private Updater() {}

    /** 更新检查结果。 */
    public static class Info {
        public String tag = "";         // 版本号展示串，如 v5
        /**
         * parseReleases clamps a negative value to 0, but parseUpdateJson can leave -1 when
         * neither versionCode nor versionName yields digits.
         */
        public int versionCode = -1;    // 数字版本码，用于比较
        public String apkUrl = "";      // 最终可下载的 APK 直链
        public String apkName = "";     // 保存用的文件名
        public long apkSize = 0;
        public String notes = "";       // 更新说明（release 说明）

        /**
         * Example: versionCode 5, tag "v5", apkName "a.apk" and apkSize 2048 give "v5 (v5)
         * apk=a.apk 2KB". The size part is dropped when apkSize is 0, and the notes part is
         * dropped when notes is null or empty.
         */
        public String summary() {
            return "v" + versionCode + " (" + tag + ") apk=" + apkName
                    + (apkSize > 0 ? " " + (apkSize / 1024) + "KB" : "")
                    + (notes == null || notes.isEmpty() ? "" : " 说明: " + notes);
        }
    }

    /** 当前安装版本的 versionCode。 */
    public static int currentVersionCode(Context ctx) {
        try {
            // Any failure, such as a missing package, maps to -1 instead of propagating.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 拉取并解析更新源。失败返回 null（并打日志）。
     * 自动识别 GitHub Release API 的地址 与 自定义 update.json 的地址，只接受 https。
     */
    public static Info check(String urlIn) {
        // Blank input returns null without logging, and only the https scheme passes, so a plain
        // http source is refused before any connection is opened.
        if (urlIn == null || urlIn.trim().isEmpty()) return null;
        String url = urlIn.trim();
        if (!url.startsWith("https://")) {
            Logx.e("更新源必须是 https 地址，已拒绝: " + url);
            return null;
        }
        try {
            String body = get(url);
            if (body == null) return null;
            // 若返回的不是 JSON，给明确提示
            String trimmed = body.trim();
            // Testing for a leading "{" catches HTML error pages or wrong links with a readable
            // message before JSONObject would throw.
            if (!trimmed.startsWith("{")) {
                Logx.e("更新源返回的不是 JSON（检查 update.json 地址是否正确）");
                return null;
            }
            JSONObject obj = new JSONObject(trimmed);
            // Either parser throws when it finds no usable APK link, and the catch below turns
            // that into null.
            Info info = obj.has("tag_name")
                    ? parseReleases(obj, url)
                    : parseUpdateJson(obj, url);
            Logx.i("更新源返回: " + info.summary());
            return info;
        } catch (Exception e) {
            Logx.e("更新检查失败: " + e);
            return null;
        }
    }

    /**
     * 下载 APK 到 update 目录（先删同名旧文件），返回该文件；失败 null。
     */
    public static File download(Context ctx, Info info) {
        if (info == null || info.apkUrl.isEmpty()) return null;
        File dir = new File(ctx.getFilesDir(), "update");
        if (!dir.exists()) dir.mkdirs();
        // 防目录穿越：名字只留基名；不合法就用安全的默认名。
        String guess = info.apkName == null ? "" : info.apkName;
        String safe = safeApkName(guess);
        if (safe == null) {
            String tag = info.tag == null ? "" : info.tag;
            safe = "CarLink-" + tag.replaceAll("[^A-Za-z0-9._-]", "") + ".apk";
        }
        if (safe.equals("CarLink-.apk")) safe = "CarLink-update.apk";
        // At this point no separators remain, so lastIndexOf gives -1, the start index becomes 0
        // and the name is kept whole; the step only guards the join with dir.
        String name = safe.substring(Math.max(safe.lastIndexOf('/'), safe.lastIndexOf('\\')) + 1);
        File out = new File(dir, name);
        // Removing any earlier copy first means a failed attempt cannot leave an old file behind
        // under this name.
        out.delete(); // 先删同名旧文件
        HttpURLConnection c = null;
        InputStream in = null;
        OutputStream os = null;
        boolean ok = false;
        try {
            c = open(info.apkUrl);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logx.e("下载失败: HTTP " + code + " " + info.apkUrl);
                return null;
            }
            // getContentLength returns -1 when the length is unknown. total then only affects the
            // log text and the percentage, never when the loop stops.
            long total = c.getContentLength();
            Logx.i("开始下载: " + out.getName() + (total > 0 ? " 总大小 " + (total / 1024) + "KB" : " 大小未知") + " ← " + info.apkUrl);
            in = c.getInputStream();
            os = new FileOutputStream(out);
            byte[] buf = new byte[16384];
            long readBytes = 0;
            int n;
            long startT = android.os.SystemClock.elapsedRealtime();
            long lastLogT = startT, lastLogBytes = 0;
            // The cap is tested before each write, so the file never receives more than
            // MAX_APK_BYTES bytes.
            while ((n = in.read(buf)) > 0) {
                readBytes += n;
                if (readBytes > MAX_APK_BYTES) {
                    Logx.e("下载超出大小上限 200MB，放弃");
                    // os is set to null so the finally block does not close it again. ok is still
                    // false, so finally deletes out a second time harmlessly.
                    os.close(); os = null; out.delete();
                    return null;
                }
                os.write(buf, 0, n);
                // 实时进度：每约 2 秒报一次
                long now = android.os.SystemClock.elapsedRealtime();
                if (now - lastLogT >= 2000L) {
                    // Speed over the last window, for example 1,048,576 bytes in 2,000 ms gives
                    // 1,048,576 × 1000 / 2000 / 1024 = 512 KB/s. Math.max keeps the divisor at
                    // least 1.
                    long kbps = (readBytes - lastLogBytes) * 1000L / Math.max(1, now - lastLogT) / 1024;
                    // Uses long arithmetic, for example 5,000,000 of 20,000,000 bytes gives 25%.
                    String pct = total > 0 ? (" 进度 " + (readBytes * 100 / total) + "%") : "";
                    Logx.i("下载中: " + (readBytes / 1024) + "KB" + pct + " 速度 " + kbps + "KB/s");
                    lastLogT = now; lastLogBytes = readBytes;
                }
            }
            os.flush();
            // An empty body counts as failure, and because ok stays false, finally deletes the
            // empty file.
            if (readBytes <= 0) {
                return null;
            }
            long sec = (android.os.SystemClock.elapsedRealtime() - startT) / 1000;
            Logx.i("更新包已下载: " + out.getName() + " (" + (readBytes / 1024) + " KB，用时 " + (sec < 1 ? "<1" : sec) + "秒)");
            // ok is set only on this path, so every other exit, including exceptions, goes through
            // the delete in finally.
            ok = true;
            return out;
        } catch (Exception e) {
            Logx.e("下载失败: " + e);
            return null;
        } finally {
            if (!ok) { try { out.delete(); } catch (Throwable t) {} }
            try { if (os != null) os.close(); } catch (Throwable t) {}
            try { if (in != null) in.close(); } catch (Throwable t) {}
            try { if (c != null) c.disconnect(); } catch (Throwable t) {}
        }
    }

    // ---------- 安装 ----------

    /**
     * 安装刚下载好的 APK。优先走 root + pm install（静默，不弹窗）；
     * root 不可用才回退到系统安装界面。返回给用户看的提示文字。
     */
    public static String install(Context ctx, File apk) {
        if (apk == null || !apk.exists()) return "APK 文件不存在";

        // 包名与签名必须与当前安装的 App 一致，否则不安装
        if (!matchesInstalledApp(ctx, apk)) {
            Logx.e("更新包的包名或签名与当前 App 不一致，已拒绝安装: " + apk.getName());
            return "更新包的包名或签名与当前 App 不一致，已拒绝安装";
        }

        // ① root 直接装：pm install -r <file>，全程静默
        if (RootShell.isRoot()) {
            long t0 = android.os.SystemClock.elapsedRealtime();
            Logx.i("安装开始(root 静默): " + apk.getName() + " " + (apk.length() / 1024) + "KB");
            // pm prints "Success" when it finishes. Both output streams are joined and lowercased
            // so the word is found in either one.
            RootShell.Result r = RootShell.exec("pm install -r " + apk.getAbsolutePath(), 90000);
            String all = (r.out + " " + r.err).toLowerCase();
            long sec = (android.os.SystemClock.elapsedRealtime() - t0) / 1000;
            if (all.contains("success")) {
                Logx.i("已通过 root 静默安装新版本（用时 " + (sec < 1 ? "<1" : sec) + "秒）");
                return "已静默安装完成，重新打开 App 即可";
            }
            Logx.e("root 安装失败（用时 " + sec + "秒）: " + r.out.trim() + r.err.trim());
            // A failed root install returns here without trying the installer intent, and the user
            // is told to use the normal method instead.
            return "root 安装失败: " + r.out.trim() + r.err.trim() + "\n可改用普通安装方式";
        }

        // ② 普通方式：系统安装界面（要点一次确认）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent set = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                set.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(set);
                return "系统要求先允许「安装未知应用」。\n已在设置页打开 CarLink 的开关，打开后回来再点一次「下载并安装」即可。";
            } catch (Throwable t) {
                Logx.e("打开未知来源设置失败: ", t);
            }
        }
        try {
            // The authority must match a FileProvider declared for package name plus
            // ".fileprovider". The content URI with the read grant lets the installer open a file
            // that sits in private storage.
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(install);
            return "已发起系统安装，请在弹出的界面确认";
        } catch (Throwable t) {
            Logx.e("发起安装失败: " + t);
            return "发起安装失败: " + t;
        }
    }

    // ---------- 内部 ----------

    /** APK 的包名与签名证书是否与当前安装的 App 相同。 */
    private static boolean matchesInstalledApp(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for unreadable or non-APK files, which counts as
            // a mismatch.
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] s = self.signatures;
            if (a == null || s == null || a.length == 0 || s.length == 0) return false;
            // Comparing sets ignores order: both arrays must be non-empty and contain exactly the
            // same certificates.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(s)));
        } catch (Throwable t) {
            Logx.e("读取更新包签名失败: " + t);
            return false;
        }
    }

    /**
     * Returns null for any status other than 200. The body is decoded as UTF-8, and finally
     * disconnects in every case.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logx.e("更新源 HTTP " + code + ": " + url);
                return null;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_MS);
        c.setReadTimeout(READ_MS);
        // The GitHub API rejects requests without a User-Agent; this one also carries the device
        // API level.
        c.setRequestProperty("User-Agent", "CarLink-Updater/" + Build.VERSION.SDK_INT);
        // HttpURLConnection does not follow redirects that switch protocol, so an https request is
        // not moved to http. Same-protocol redirects, such as release asset links, are followed.
        c.setInstanceFollowRedirects(true);
        return c;
    }

    /** 解析 GitHub Release API：tag_name + assets（取第一个 .apk 资产，没有则取第一个资产）。 */
    private static Info parseReleases(JSONObject o, String sourceUrl) throws Exception {
        Info info = new Info();
        info.tag = o.optString("tag_name", "").trim();
        info.versionCode = parseVersionCode(info.tag);
        info.notes = o.optString("body", "");
        JSONArray assets = o.optJSONArray("assets");
        if (assets != null) {
            // The first asset with a URL becomes the fallback, and the first asset whose name or
            // URL ends in .apk replaces it and ends the loop. For example, [notes.txt, app.apk]
            // gives app.apk and [a.zip, b.zip] gives a.zip.
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                String name = a.optString("name", "");
                String url = a.optString("browser_download_url", "");
                if (url.isEmpty()) continue;
                // 选 .apk；若多个取第一个 apk 资产
                if (name.toLowerCase().endsWith(".apk") || url.toLowerCase().endsWith(".apk")) {
                    info.apkUrl = url;
                    info.apkName = name;
                    info.apkSize = a.optLong("size", 0);
                    break;
                }
                if (info.apkUrl.isEmpty()) {
                    info.apkUrl = url;
                    info.apkName = name;
                    info.apkSize = a.optLong("size", 0);
                }
            }
        }
        if (info.apkUrl.isEmpty()) throw new Exception("release 里没有可用资产");
        // A tag without digits therefore yields 0, so a release result never carries -1.
        if (info.versionCode < 0) info.versionCode = 0;
        return info;
    }

    /**
     * 解析自定义 update.json：{versionCode, versionName, apk, notes}。
     * apk 字段可为完整 https 地址，或仅文件名（基于仓库 raw 目录拼接）。
     */
    private static Info parseUpdateJson(JSONObject o, String sourceUrl) throws Exception {
        Info info = new Info();
        // versionCode takes priority. versionName is parsed only when versionCode is missing or
        // negative, for example {"versionName":"v7"} gives 7.
        info.versionCode = o.optInt("versionCode", -1);
        if (info.versionCode < 0) info.versionCode = parseVersionCode(o.optString("versionName", ""));
        info.tag = o.optString("versionName", "");
        info.notes = o.optString("notes", "");
        String apk = o.optString("apk", "");
        if (apk.isEmpty()) apk = o.optString("apkUrl", "");

        String safe;
        if (apk.startsWith("https://")) {
            info.apkUrl = apk;
            // The saved name is the URL's last path segment. It may be null when that segment is
            // not a plain .apk name, and download then builds a name from the tag.
            safe = safeApkName(apk);
        } else if (apk.startsWith("http://")) {
            throw new Exception("update.json 里 apk 是 http 地址，已拒绝（防劫持）");
        } else if (apk.isEmpty()) {
            throw new Exception("update.json 里没有 apk 字段");
        } else {
            // 只写了文件名：基于仓库 raw 目录拼出直链
            safe = safeApkName(apk);
            // Validating the bare name before use keeps it from adding path segments or query text
            // to the base URL.
            if (safe == null) throw new Exception("apk 文件名不合法（只允许字母数字和 .-_ ）：" + apk);
            String base = repoRawBase(sourceUrl);
            if (base == null) throw new Exception("从更新源地址推不出仓库 raw 路径");
            info.apkUrl = base + "/" + safe;
        }
        info.apkName = safe;
        return info;
    }

    /** 从 "v5" / "5" / "CarLink-v5" 提取数字部分用于比较。 */
    private static int parseVersionCode(String tag) {
        // Collects the first run of digits and stops at the next non-digit, for example
        // "CarLink-v5" gives 5 and "v12-beta" gives 12.
        if (tag == null) return -1;
        StringBuilder sb = new StringBuilder();
        boolean started = false;
        boolean dotSeen = false;
        for (char ch : tag.toCharArray()) {
            if (ch >= '0' && ch <= '9') { sb.append(ch); started = true; }
            else if (ch == '.' && started && !dotSeen) { dotSeen = true; }
            else if (started) break;
        }
        if (sb.length() == 0) return -1;
        // Digits beyond int range make parseInt throw, which yields -1.
        try { return Integer.parseInt(sb.toString()); } catch (Throwable t) { return -1; }
    }

    /** 从 update.json 的 https 地址推出仓库 raw 目录前缀（到最后一个 '/' 为止）。 */
    private static String repoRawBase(String sourceUrl) {
        int idx = sourceUrl.lastIndexOf('/');
        // The prefix has no trailing slash, so the caller adds one.
        return idx > 0 ? sourceUrl.substring(0, idx) : null;
    }

    /**
     * 安全提取 APK 文件名：只取路径基名、去空白，并只允许 字母数字 . - _，且必须以 .apk 结尾。
     * 不合法返回 null（调用方据此拒绝/清空，闭合路径穿越与奇怪命名）。
     */
    public static String safeApkName(String name) {
        if (name == null) return null;
        // Both separator kinds count, so "dir\\a.apk" and "dir/a.apk" both reduce to "a.apk".
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = (idx >= 0 ? name.substring(idx + 1) : name).trim();
        // A leading dot rejects hidden names as well as "." and "..".
        if (base.isEmpty() || base.startsWith(".")) return null;
        for (char ch : base.toCharArray()) {
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == '_';
            if (!ok) return null;
        }
        // The suffix test ignores case, so "A.APK" passes and is returned with its case unchanged.
        return base.toLowerCase().endsWith(".apk") ? base : null;
    }
}
