package com.yg.carlink;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * 拉活兜底：系统周期任务，到点时守护该跑却没在跑就把 LinkService 拉起来。
 */
public class KeepAliveJobService extends JobService {

    private static final int JOB_ID = 2001;
    /** 系统允许的最短周期：15 分钟 */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    /** 同一个 id，再次调度会替换旧任务 */
    public static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, KeepAliveJobService.class))
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(true)
                    .build());
        } catch (Throwable t) { Logx.e("调度拉活任务失败: " + t); }
    }

    public static void cancel(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable t) { Logx.e("取消拉活任务失败: " + t); }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Config c = Config.load(this);
        if (c.enabled && !c.userStopped && !LinkService.running) {
            Logx.i("拉活任务: 服务不在运行，拉起");
            LinkService.startSelf(this);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
