package com.huawei.exchange.service;

import android.accounts.Account;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.exchange.eas.EasPing;

/**
 * A {@link JobService} that handles scheduled ping jobs for EAS accounts.
 */
public class EasJobService extends JobService {
    private static final String TAG = "Exchange->EasJobService";
    @Override
    public boolean onStartJob(final JobParameters params) {
        final int jobId = params.getJobId();
        LogUtils.info(TAG, "onStartJob %d", jobId);
        // Transient extras are not persisted with the job, so they can be absent, and that is
        // handled below.
        final Bundle extras = params.getTransientExtras();
        if (extras == null) {
            LogUtils.warn(TAG, "onStartJob: bundle is null");
            // Without the account id, we cannot do anything meaningful in this service.
            return false;
        }
        // The id is stored as a long and narrowed to int to match the job id arithmetic; it
        // defaults to 0 when missing.
        final int accountId = (int) extras.getLong("extra_account_id", 0);
        // the job id is the job type offset plus the account id
        final int jobType = jobId - accountId;
        if (jobType == 100000) {
            handleSchedulePing(extras);
        }
        // false tells JobScheduler the work is finished; the ping is only requested here, not run
        // in this callback.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        LogUtils.debug(TAG, "onStopJob");
        // false asks JobScheduler not to reschedule the stopped job.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.info(TAG, "onDestroy");
    }

    private void handleSchedulePing(Bundle bundle) {
        final Object object = bundle.get("extra_android_account");
        if (object != null && object instanceof Account) {
            final Account account = (Account) object;
            EasPing.requestPing(account);
        } else {
            LogUtils.warn(TAG, "handleSchedulePing: account is null");
        }
    }

}
