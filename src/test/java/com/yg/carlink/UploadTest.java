package com.yg.carlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/** Log upload to the repository's issues: by hand, on open, after a round. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh(false);
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.serve(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void uploadByHand() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnUploadLog).performClick();
    }

    @Test
    public void manualUploadOpensAnIssueWithTheReport() throws Exception {
        uploadByHand();
        String url = server.base() + "/owner/carlink/issues/I1";
        TestSupport.waitFor(() -> Logx.dump().contains("手动上传日志成功: " + url));
        assertTrue(server.issues().get(0).body.contains("===== CarLink 排障报告 ====="));

        Config c = Config.load(app);
        c.giteeToken = "wrong";
        c.save(app);
        uploadByHand();
        TestSupport.waitFor(() -> Logx.dump().contains("手动上传日志失败"));
        assertTrue(Logx.dump().contains("HTTP 401"));
        assertEquals(1, server.issues().size());
    }

    @Test
    public void aRoundWithALinkDownAndOpeningTheScreenAddToTodaysIssue() throws Exception {
        Config c = Config.load(app);
        c.enabled = true;
        c.autoLogUpload = true;
        c.btName = "Car Kit";
        c.save(app);
        ServiceController<LinkService> svc = Robolectric.buildService(LinkService.class).create();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> LinkService.lastTickAt > 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        TestSupport.waitFor(() -> server.issues().size() == 1);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals("CarLink 日志 " + today, server.issues().get(0).title);

        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> server.issues().get(0).comments.size() == 1);
        assertTrue(server.issues().get(0).comments.get(0).contains("LinkService.running: true"));
        assertEquals(1, server.issues().size());
        svc.destroy();
    }

    @Test
    public void repositoryComesFromTheUpdateSource() {
        assertArrayEquals(new String[]{"https://gitee.com/api/v5", "o", "r"},
                LogUploader.repoOf("https://gitee.com/o/r/raw/master/app/update.json"));
        assertNull(LogUploader.repoOf("https://example.com/update.json"));
        assertNull(LogUploader.upload("x", "https://example.com/update.json", "tok"));
        assertTrue(Logx.dump().contains("推不出 Gitee 仓库"));
    }
}
