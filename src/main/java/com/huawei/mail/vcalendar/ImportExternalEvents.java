/*
 * Activity that imports calendar events from an email attachment on a background thread pool.
 * importExternalEvents stores the account id, syncVcsFilesInfo records the attachment and context
 * and makes sure a live pool exists, getPendingJobs builds an ImportProcessor for the attachment's
 * content URI, and queueImportJobs submits it and tracks it in mRunningJobMap by job id.
 * Processors report back through the ImportExportListener callbacks; finishing or failing removes
 * the job, and stopServiceIfAppropriate shuts the pool once no tracked job is unfinished. Failures
 * post messages to mHandler, which shows a toast. Every access to the job map happens while
 * holding the activity's lock.
 */
package com.huawei.mail.vcalendar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.email.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImportExternalEvents extends FragmentActivity implements ImportExportListener {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Pool size grows with the cores; for example 4 processors give 9 threads.
     */
    private static final int THREAD_POOL_MAX_LENGTH = 2 * CPU_COUNT + 1;

    private String contentUri;

    private long mAccountId;

    private EmailContent.Attachment mAttachment;

    private Context mContext;

    private ExecutorService mExecutorService;

    /**
     * Pre-incremented in createJobId, so the first job id is 1.
     */
    private long jobCount = 0;

    private LongSparseArray<ProcessorBase> mRunningJobMap = new LongSparseArray<ProcessorBase>();

    /**
     * Bound to the looper of the thread that creates the activity; codes 0, 3 and 6 all show the
     * same failure toast, and any other code is only logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 3:
                case 6:
                    showToastMessage(mContext.getResources().getString(R.string.import_calendar_failed));
                    break;
                default:
                    LogUtils.warn("ImportExternalEvents", "Invalid message type" + msg.what);
                    break;
            }
        }
    };

    @Override public void onDestroy() {
        // Drops queued code-3 messages before teardown. shutdown stops new submissions but lets
        // already submitted jobs run to the end.
        mHandler.removeMessages(3);
        synchronized (this) {
            if (mExecutorService != null) {
                mExecutorService.shutdown();
            }
        }
        super.onDestroy();
    }

    /**
     * import vcs file to email calendar
     * @param context context
     * @param attachment the attachment
     * @param accountId the account id
     */
    public void importExternalEvents(Context context, EmailContent.Attachment attachment, long accountId) {
        mAccountId = accountId;
        syncVcsFilesInfo(context, attachment);
    }

    /**
     * The executor is created before the null checks, and again after a shutdown, so it exists
     * even when this call returns early.
     */
    private synchronized void syncVcsFilesInfo(Context context, EmailContent.Attachment attachment) {
        mAttachment = attachment;
        mContext = context;
        // A shut-down pool cannot accept work, so a fresh one replaces it for a repeat import.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(THREAD_POOL_MAX_LENGTH);
        }
        if (mAttachment == null) {
            LogUtils.debug("ImportExternalEvents", "loadAttachment-> attachment is not exist");
            return;
        }
        if (mContext == null) {
            return;
        }
        // A null content URI makes getPendingJobs return an empty map, so nothing is queued.
        contentUri = mAttachment.mContentUri;
        startImport();
    }

    private void startImport() {
        // The actual importing is done in background jobs, so start them
        Map<Long, ProcessorBase> pendingJobs = getPendingJobs();
        queueImportJobs(pendingJobs);
    }

    private void queueImportJobs(Map<Long, ProcessorBase> jobs) {
        for (Map.Entry<Long, ProcessorBase> entry : jobs.entrySet()) {
            long jobId = entry.getKey();
            ProcessorBase job = entry.getValue();
            try {
                // The job is tracked only after the pool accepts it; a rejected import job is
                // marked with status 2 and sent down the failure path instead.
                mExecutorService.execute(job);
                mRunningJobMap.put(jobId, job);
            } catch (RejectedExecutionException e) {
                LogUtils.error("ImportExternalEvents", "Failed to execute a job." + e.getMessage());
                if (job instanceof ImportProcessor) {
                    job.setRequestStatus(2);
                    onImportFail(((ImportProcessor) job).getImportRequest(), jobId);
                }
            }
        }
    }

    /**
     * A null request is ignored. Otherwise the job is untracked, a code-0 toast message is posted,
     * and the pool may be shut down.
     */
    private synchronized void onImportFail(ImportRequest request, long jobId) {
        if (request == null) {
            return;
        }
        mRunningJobMap.remove(jobId);
        Message msg = mHandler.obtainMessage(0);
        mHandler.sendMessage(msg);
        stopServiceIfAppropriate();
    }

    /**
     * Returns at most one job. The id is taken even when no job is built, so ids can skip.
     */
    private Map<Long, ProcessorBase> getPendingJobs() {
        Map<Long, ProcessorBase> jobs = new HashMap<>();
        long jobId = createJobId();

        ImportRequest request = null;
        if (contentUri != null) {
            request = new ImportRequest(mAccountId, true, contentUri, 0);
        }

        if (request != null) {
            ImportProcessor importJob = new ImportProcessor(request, mContext,
                    this, jobId);
            jobs.put(jobId, importJob);
        }

        return jobs;
    }

    private long createJobId() {
        return ++jobCount;
    }

    /**
     * Parse counts are received but not used.
     */
    @Override public void onImportParsed(ImportRequest request, long jobId, int count,
            int failCount) {
    }

    @Override public synchronized void onImportFinished(final ImportRequest request, final long jobId) {
        if (request == null) {
            return;
        }

        mRunningJobMap.remove(jobId);

        stopServiceIfAppropriate();
    }

    private synchronized void stopServiceIfAppropriate() {
        // If there is a running job, keep the service alive.
        if (mRunningJobMap.size() > 0) {
            // Walks backward so removeAt does not shift entries not yet visited. Done jobs are
            // pruned, and the first unfinished one ends the scan and keeps the pool alive. For
            // example, if job 2 is still running, the scan returns at once and leaves job 1
            // unpruned, even if it is done.
            for (int i = mRunningJobMap.size() - 1; i >= 0; i--) {
                ProcessorBase job = mRunningJobMap.valueAt(i);
                if (job != null && job.isDone()) {
                    mRunningJobMap.removeAt(i);
                } else if (job != null) {
                    LogUtils.info("ImportExternalEvents", String.format(Locale.ROOT,
                            "Found unfinished job (id: %d)", mRunningJobMap.indexOfValue(job)));
                    return;
                }
            }
        }

        // Reached when the map is empty or every tracked job was done or null.
        LogUtils.info("ImportExternalEvents", "No unfinished job. Stop this service.");

        // No more job need to be done, so shut down the executor.
        mExecutorService.shutdown();
    }

    @Override
    public void onImportFailed(ImportRequest request, long jobId) {
        onImportFail(request, jobId);
    }

    @Override
    public void onSomeEventsImportFailed(ImportRequest request, long jobId) {
        // Posts only the partial-failure toast; the job stays tracked until it finishes or fails.
        Message msg = mHandler.obtainMessage(3);
        mHandler.sendMessage(msg);
    }

    private void showToastMessage(String message) {
        // Uses the context saved by the last syncVcsFilesInfo call.
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
