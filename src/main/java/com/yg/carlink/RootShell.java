/*
 * Runs shell commands through su -c and returns the exit code, stdout and stderr as a Result,
 * logging each command and its outcome. exec drains both streams on daemon threads so the child is
 * not blocked by a full pipe, and waits with a timeout. isRoot caches the result of running id in
 * static fields. A positive result is kept until resetRootCache, and a negative one is rechecked
 * after ten minutes. The file and script helpers build a single shell line, pass content
 * base64-encoded, and hand it to exec.
 */
package com.yg.carlink;

import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * 用 root 权限 (su) 执行系统命令/写系统配置.
 *
 * 用法: RootShell.exec("命令")      检测是否 root:   isRoot()
 *       RootShell.writeFile(路径, 内容, 属主, 权限)   startServiceViaRoot(包名, 类名)
 */
public final class RootShell {

    /**
     * null means root has not been checked yet. Otherwise it holds the last detection result,
     * timed by sRootCheckedAt.
     */
    private static volatile Boolean sRoot = null;
    private static volatile long sRootCheckedAt = 0L;
    private static final long ROOT_RECHECK_MS = 10 * 60 * 1000L;

    /**
     * code is -1 after a timeout or exception, otherwise the process exit value. out and err are
     * never null.
     */
    public static final class Result {
        public final int code;
        public final String out;
        public final String err;
        public Result(int code, String out, String err) {
            this.code = code;
            this.out = out == null ? "" : out;
            this.err = err == null ? "" : err;
        }
        public boolean ok() { return code == 0; }
        @Override public String toString() {
            return "code=" + code + " out=" + out.trim() + " err=" + err.trim();
        }
    }

    // 日志用: 换行替换为 ⏎ 并截断到 max 字符
    private static String clip(String s, int max) {
        if (s == null) return "";
        // Example: "a\nb" becomes "a ⏎ b" (5 chars). With max 3 that is cut to "a ⏎" followed by
        // "…".
        String t = s.replace("\r", " ").replace("\n", " ⏎ ").trim();
        return t.length() > max ? t.substring(0, max) + "…" : t;
    }

    /**
     * Reads lines until EOF and appends each one with a newline. Read errors end the thread
     * quietly, and the caller joins the thread before reading sb.
     */
    private static Thread drain(final InputStream in, final StringBuilder sb) {
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                    String ln;
                    while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
                } catch (Throwable ignore) { }
            }
        });
        th.setDaemon(true);
        th.start();
        return th;
    }

    public static Result exec(String cmd) {
        // Uses a default 15-second timeout.
        return exec(cmd, 15000);
    }

    public static Result exec(String cmd, int timeoutMs) {
        // 每条经 su 执行的命令都记日志
        Logx.i("root 执行命令: " + clip(cmd, 300));
        long t0 = SystemClock.elapsedRealtime();

        Process p = null;
        try {
            // su -c runs the whole string as one shell command line, so pipes, redirects and ;
            // work inside cmd.
            ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
            pb.redirectErrorStream(false);
            p = pb.start();
            StringBuilder so = new StringBuilder(), se = new StringBuilder();
            Thread t1 = drain(p.getInputStream(), so);
            Thread t2 = drain(p.getErrorStream(), se);
            // Example: with timeoutMs 8000, a command still running at 8 s is destroyed and
            // returns code -1 with err "timeout", keeping the stdout read so far.
            boolean done = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!done) {
                p.destroy();
                t1.join(500); t2.join(500);
                Result r = new Result(-1, so.toString(), "timeout");
                Logx.e("root 命令超时(" + timeoutMs + "毫秒): " + clip(cmd, 120));
                return r;
            }
            // Bounded joins give the drain threads time to finish after exit. Output still unread
            // after 1 s is not included in the result.
            t1.join(1000); t2.join(1000);
            Result r = new Result(p.exitValue(), so.toString(), se.toString());
            long dt = SystemClock.elapsedRealtime() - t0;
            String outLine = clip((r.out + " " + r.err).trim(), 200);
            if (r.ok()) {
                // Duration is logged only from 1 s up, in whole seconds. For example, dt=2500 logs
                // "(2秒)".
                Logx.i("root 完成" + (dt >= 1000 ? "(" + (dt / 1000) + "秒)" : "")
                        + (outLine.isEmpty() ? "" : "，输出: " + outLine));
            } else {
                Logx.e("root 失败(退出码 " + r.code + ")" + (outLine.isEmpty() ? "" : "，输出: " + outLine));
            }
            return r;
        } catch (Throwable t) {
            if (p != null) try { p.destroy(); } catch (Throwable ig) { }
            Logx.e("root 命令异常: " + t);
            return new Result(-1, "", String.valueOf(t));
        }
    }

    /** 是否能拿到 root: 试 id，含 uid=0 即可. 可用的结果一直缓存，不可用的结果 10 分钟后重新检测. */
    public static boolean isRoot() {
        Boolean v = sRoot;
        // Lock-free fast path: a cached true returns at once, and a cached false is returned only
        // while under ten minutes old.
        if (v != null && (v || SystemClock.elapsedRealtime() - sRootCheckedAt < ROOT_RECHECK_MS)) return v;
        return checkRoot();
    }

    /**
     * The repeated check under the lock means concurrent callers that miss the cache run id once,
     * and the rest read the stored result.
     */
    private static synchronized boolean checkRoot() {
        Boolean v = sRoot;
        if (v != null && (v || SystemClock.elapsedRealtime() - sRootCheckedAt < ROOT_RECHECK_MS)) return v;
        Result r = exec("id");
        // Root is judged only from id's stdout containing uid=0 or (root). The exit code is not
        // consulted.
        boolean ok = r.out.contains("uid=0") || r.out.contains("(root)");
        sRoot = ok;
        sRootCheckedAt = SystemClock.elapsedRealtime();
        Logx.i("root 检测: " + (ok ? "可用" : "不可用")
                + (ok ? " [" + r.out.trim() + "]" : "（10 分钟后重试）"));
        return ok;
    }

    /**
     * Forces the next isRoot call to run id again, even after a positive result.
     */
    public static void resetRootCache() {
        sRoot = null;
    }

    /** 读取文件内容 (cat), 失败返回空串 */
    public static String readFile(String path) {
        // stderr is discarded and only stdout returned, so an unreadable or missing file yields an
        // empty string.
        Result r = exec("cat " + path + " 2>/dev/null");
        return r.out;
    }

    /** 文件是否存在 (root 可访问) */
    public static boolean fileExists(String path) {
        Result r = exec("[ -f " + path + " ] && echo 1 || echo 0");
        // test -f is true only for regular files, so directories report false.
        return r.out.trim().equals("1");
    }

    /** 写入文件内容: 用 base64 解码写入 (避免 heredoc/特殊字符问题) */
    public static Result writeFile(String path, String content, String owner, String mode) {
        // Base64 without line breaks keeps the payload a single quoted word, so quotes, newlines
        // and $ in the content pass through the shell unchanged.
        String b64 = Base64.encodeToString(content.getBytes(
                Charset.forName("UTF-8")), Base64.NO_WRAP);
        StringBuilder sh = new StringBuilder();
        sh.append("echo '").append(b64).append("' | base64 -d > ").append(path);
        if (owner != null && owner.length() > 0) {
            // The steps are joined with ;, so chown and chmod run even if the write fails, and the
            // returned code is that of the last command.
            sh.append(" ; chown ").append(owner).append(' ').append(path);
        }
        if (mode != null && mode.length() > 0) {
            sh.append(" ; chmod ").append(mode).append(' ').append(path);
        }
        return exec(sh.toString());
    }

    /**
     * 经 root 用 am start-foreground-service 启动一个 Service。
     */
    public static void startServiceViaRoot(String pkg, String cls) {
        // Uses the default 15-second timeout, and the Result is discarded.
        exec("am start-foreground-service -n " + pkg + "/" + cls);
    }

    /**
     * 脚本执行器: 把 scriptContent 写到 /data/local/tmp/name, 加可执行权限后用 sh 执行, 返回结果.
     */
    public static Result runScript(String name, String scriptContent, int timeoutMs) {
        String b64 = Base64.encodeToString(scriptContent.getBytes(
                Charset.forName("UTF-8")), Base64.NO_WRAP);
        // The script file stays under /data/local/tmp after running, and a later call with the
        // same name overwrites it.
        String remote = "/data/local/tmp/" + name;
        // 写入脚本文件, 然后执行
        String cmd = "echo '" + b64 + "' | base64 -d > " + remote + " ; chmod 755 " + remote + " ; sh " + remote;
        // The exit code reported is that of the final sh, which is the script's own exit status.
        return exec(cmd, timeoutMs);
    }
}
