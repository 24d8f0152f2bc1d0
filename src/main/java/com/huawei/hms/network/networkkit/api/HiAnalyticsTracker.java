/*
 * Sends analytics events through a HiAnalytics instance that is created lazily from the collect
 * URL. A report that arrives before initialization is queued in pendingReports, and initialization
 * is started on a new thread. That thread creates the instance, sets the initialized flag and then
 * flushes the queue. Later reports go to a single-thread executor. Because report checks the flag
 * again while holding the pendingReports lock, each report is either queued before the flush takes
 * the lock or sent directly.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hianalytics.process.HiAnalyticsConfig;
import com.huawei.hianalytics.process.HiAnalyticsInstance;
import com.huawei.hianalytics.process.HiAnalyticsManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HiAnalyticsTracker {
    /**
     * One worker thread keeps directly sent reports in submission order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private HiAnalyticsInstance analyticsInstance;
    /**
     * Atomic so that report and startInitialize can read it from any thread without holding a
     * lock.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private ArrayList<RequestBase> pendingReports = new ArrayList<>();
    private String collectUrl;
    private Context context;

    public HiAnalyticsTracker(String collectUrl) {
        // Starts from the shared holder, so it may be null until startInitialize supplies a
        // context.
        this.context = AppContextHolder.getInstance().getContext();
        this.collectUrl = collectUrl;
    }

    /**
     * Synchronized so that concurrent start threads create the instance at most once.
     */
    private synchronized void initialize(Context context) {
        if (initialized.get()) {
            return;
        }
        // With an empty URL the flag stays false, so queued reports remain, and each later report
        // starts another initialization attempt.
        if (TextUtils.isEmpty(collectUrl)) {
            NetworkLogger.logInfo("Tracker", "Initialize HiAnalytics SDK.", true);
            return;
        }
        createAnalyticsInstance(context, collectUrl);
        // The flag is set before the flush, so reports arriving from now on skip the queue, and
        // the queue is drained only once.
        initialized.set(true);
        flushPendingReports(context);
    }

    private void flushPendingReports(Context context) {
        synchronized (pendingReports) {
            if (!pendingReports.isEmpty()) {
                for (RequestBase request : pendingReports) {
                    if (request != null) {
                        LinkedHashMap<String, String> mapData = request.getHeaders();
                        String event = request.getPath();
                        sendEvent(request.getMode(), event, mapData);
                    }
                }
                pendingReports.clear();
            }
        }
    }

    /**
     * Replaces the stored context even when initialization is already done.
     */
    public void startInitialize(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        if (initialized.get()) {
            return;
        }
        NetworkLogger.logInfo("Tracker", "start Initialize HiAnalytics SDK.", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialize(context);
            }
        }).start();
    }

    private void createAnalyticsInstance(Context context, String collectUrl) {
        HiAnalyticsConfig operConfig = new HiAnalyticsConfig.Builder().setCollectURL(collectUrl).build();
        // The operation and maintenance configurations use the same collect URL.
        HiAnalyticsConfig maintConfig = new HiAnalyticsConfig.Builder().setCollectURL(collectUrl).build();
        analyticsInstance = new HiAnalyticsInstance.Builder(context)
                .setOperConf(operConfig).setMaintConf(maintConfig).create("huawei_petalmail");
        if (analyticsInstance != null) {
            analyticsInstance.setAppid("com.huawei.petalmail");
        }
        HiAnalyticsManager.setAppid("com.huawei.petalmail");
    }

    private void cachePendingReport(RequestBase builder) {
        synchronized (pendingReports) {
            pendingReports.add(builder);
        }
    }

    public void report(Context context, final RequestBase builder) {
        if (builder == null) {
            NetworkLogger.logInfo("Tracker", "report reportBuilder is null.", true);
            return;
        }
        // Headers are read on the caller's thread, while mode and path are read only when the
        // executor task runs.
        final LinkedHashMap<String, String> params = builder.getHeaders();
        // Checks the stored context, not the argument; while it is null, reports are dropped.
        if (this.context == null) {
            NetworkLogger.logInfo("Tracker", "report 1 failed context is null.", true);
            return;
        }
        if (!initialized.get()) {
            synchronized (pendingReports) {
                if (!initialized.get()) {
                    cachePendingReport(builder);
                    startInitialize(context);
                    return;
                }
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendEvent(builder.getMode(), builder.getPath(), params);
            }
        });
    }

    /**
     * Events sent while no instance exists are dropped silently.
     */
    private void sendEvent(int mode, String event, LinkedHashMap<String, String> values) {
        if (null != analyticsInstance) {
            analyticsInstance.onEvent(mode, event, values);
        }
    }
}
