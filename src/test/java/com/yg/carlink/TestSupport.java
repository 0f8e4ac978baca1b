package com.yg.carlink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/** Shared set-up: the device stand-in's folder, the app's static state, waiting on worker threads. */
final class TestSupport {

    static final File DEVICE = new File(System.getenv("CARLINK_DEVICE"));

    private TestSupport() {}

    /** A fresh device (rooted unless told otherwise) and the app's statics back at their start values. */
    static void fresh(boolean rooted) throws Exception {
        settle();   // worker threads the last test left may still be calling su
        killDaemon();
        deleteTree(DEVICE);
        DEVICE.mkdirs();
        if (!rooted) new File(DEVICE, "no-root").createNewFile();
        RootShell.resetRootCache();
        LinkService.running = false;
        LinkService.wifiOk = false;
        LinkService.btOk = false;
        LinkService.statusWifi = "-";
        LinkService.statusBt = "-";
        LinkService.lastTickAt = 0;
        OverlayService.showing = false;
        Logx.clear();
        // FileProvider keeps the paths of the first app it served; each test's app has its own folders
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Waits for the app's worker threads (not the guard's loop) to end. */
    static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("carlink-") && !(t instanceof android.os.HandlerThread)) t.join(20_000);
        }
    }

    /**
     * Starts the server stand-in on a loopback port, serving target/stub-files, trusted by this JVM,
     * with the app's update source and token pointed at it.
     */
    static StubServer serve(Context app) throws Exception {
        File files = new File("target/stub-files");
        deleteTree(files);
        files.mkdirs();
        StubServer s = new StubServer(files, "tok").start();
        HttpsURLConnection.setDefaultSSLSocketFactory(s.sslContext().getSocketFactory());
        Config c = Config.load(app);
        c.updateUrl = s.base() + "/owner/carlink/raw/master/update.json";
        c.giteeToken = "tok";
        c.save(app);
        return s;
    }

    /** Ends the stand-in daemon loop that a test started, if any. */
    static void killDaemon() throws Exception {
        File pid = new File(DEVICE, "data/local/tmp/carlink_daemon.pid");
        if (pid.isFile()) {
            new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath())).trim()).start().waitFor();
        }
    }

    /** What the device stand-in's commands were called with. */
    static String calls() throws Exception {
        File f = new File(DEVICE, "data/local/tmp/calls.log");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static File device(String path) {
        return new File(DEVICE, path);
    }

    /** Runs the main looper until the condition holds (worker threads post back to it), at most 20 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null && !Files.isSymbolicLink(f.toPath())) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
