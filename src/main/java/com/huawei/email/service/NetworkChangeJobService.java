/*
 * Schedules and runs a job that triggers periodic sync for all accounts once the device is on a
 * non-roaming network. scheduleJob does nothing unless manual sync in roaming is supported. It
 * replaces any pending job 100 with one that waits at least two seconds, needs a non-roaming
 * network and is persisted; onStartJob then triggers the syncs.
 */
package com.huawei.email.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.android.baseutils.LogUtils;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;
import com.huawei.emailcommon.utility.HwUtils;

public class NetworkChangeJobService extends JobService {

    public static void scheduleJob(Context context) {
        if (!HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()) {
            return;
        }
        ComponentName componentName = new ComponentName(context,
                NetworkChangeJobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(100, componentName)
                .setMinimumLatency(2000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                .setPersisted(true);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first keeps a single pending job with id 100, so repeated calls restart the
        // two-second wait.
        scheduler.cancel(100);
        scheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params.getJobId() != 100) {
            return true;
        }
        HwUtils.triggerPeriodSyncForAllAccounts(this);
        LogUtils.info("NetworkChangeJobService",
                "onStartJob non-roaming. triggered periodsyncs");
        // The syncs are triggered synchronously, so false tells the scheduler the job is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
