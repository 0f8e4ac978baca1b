package com.yg.carlink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把排障日志传到更新源所在 Gitee 仓库的 Issue（API v5）。
 * 仓库从更新源地址推出：https://HOST/OWNER/REPO/raw/BRANCH/FILE。
 */
public final class LogUploader {

    private static final int CONNECT_MS = 12000;
    private static final int READ_MS = 20000;
    private static final Pattern RAW_URL =
            Pattern.compile("^(https://[^/]+)/([^/]+)/([^/]+)/raw/[^/]+/.+$");

    private LogUploader() {}

    /** 仓库与 API 地址：{apiBase, owner, repo}；推不出返回 null */
    static String[] repoOf(String updateUrl) {
        Matcher m = RAW_URL.matcher(updateUrl == null ? "" : updateUrl.trim());
        if (!m.matches()) return null;
        return new String[]{m.group(1) + "/api/v5", m.group(2), m.group(3)};
    }

    private static String[] repoOrLog(String updateUrl) {
        String[] r = repoOf(updateUrl);
        if (r == null) {
            Logx.e("日志上传: 更新源地址推不出 Gitee 仓库（需 https://HOST/OWNER/REPO/raw/BRANCH/FILE）: " + updateUrl);
        }
        return r;
    }

    /** 新开一个 Issue，正文是报告；返回 Issue 的 html_url，失败 null */
    public static String upload(String report, String updateUrl, String token) {
        String[] r = repoOrLog(updateUrl);
        if (r == null) return null;
        return createIssue(r, token, "CarLink 日志 " + stamp("yyyy-MM-dd HH:mm:ss"), report);
    }

    /** 追加到今天的 Issue（标题带今天日期）：有就加评论，没有就新开；返回 Issue 的 html_url，失败 null */
    public static String uploadDaily(String report, String updateUrl, String token) {
        String[] r = repoOrLog(updateUrl);
        if (r == null) return null;
        String title = "CarLink 日志 " + stamp("yyyy-MM-dd");
        try {
            String list = request("GET", r[0] + "/repos/" + r[1] + "/" + r[2] + "/issues?state=all&per_page=100&access_token="
                    + enc(token), null);
            if (list == null) return null;
            JSONArray arr = new JSONArray(list);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (!title.equals(o.optString("title"))) continue;
                String number = o.optString("number");
                String res = request("POST", r[0] + "/repos/" + r[1] + "/" + r[2] + "/issues/" + number + "/comments",
                        "access_token=" + enc(token) + "&body=" + enc(report));
                if (res == null) return null;
                Logx.i("日志上传: 已追加到今日 Issue " + o.optString("html_url"));
                return o.optString("html_url");
            }
        } catch (Throwable t) {
            Logx.e("日志上传: 查今日 Issue 失败 " + t);
            return null;
        }
        return createIssue(r, token, title, report);
    }

    private static String createIssue(String[] r, String token, String title, String body) {
        try {
            String res = request("POST", r[0] + "/repos/" + r[1] + "/issues",
                    "access_token=" + enc(token) + "&repo=" + enc(r[2]) + "&title=" + enc(title) + "&body=" + enc(body));
            if (res == null) return null;
            String url = new JSONObject(res).optString("html_url", null);
            Logx.i("日志上传: 已新建 Issue " + url);
            return url;
        } catch (Throwable t) {
            Logx.e("日志上传: 新建 Issue 失败 " + t);
            return null;
        }
    }

    /** 发请求；2xx 返回响应体，否则记下 HTTP 码和消息后返回 null */
    private static String request(String method, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = c.getOutputStream()) { os.write(form.getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                Logx.e("日志上传: HTTP " + code + " " + read(c.getErrorStream()));
                return null;
            }
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String stamp(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
