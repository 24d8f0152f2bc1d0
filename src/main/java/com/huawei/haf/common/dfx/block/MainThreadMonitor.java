/*
 * Watches the main thread for long-running work by acting as a Printer whose calls alternate
 * between start and stop. The first println hands its text to the task's startMonitor and the next
 * calls stopMonitor, so each pair brackets one unit of work. UiThreadMonitorHandler receives
 * periodic checks and a final end call. It saves and logs stacks while the work runs and logs its
 * total duration.
 */
package com.huawei.haf.common.dfx.block;

import android.os.Looper;
import android.util.Printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.haf.common.log.LogUtil;

/**
 * 主线程监控类
 */
public final class MainThreadMonitor implements Printer {
    private final ThreadMonitorTask mThreadMonitorTask;
    private boolean mIsStartedPrinting;

    /**
     * 构造函数
     *
     * @param monitorCheckTime interval in milliseconds at which a running message is checked
     */
    public MainThreadMonitor(long monitorCheckTime) {
        mThreadMonitorTask = new ThreadMonitorTask(Looper.getMainLooper().getThread(),
                new UiThreadMonitorHandler(), monitorCheckTime);
    }

    @Override
    public void println(String info) {
        // The flag flips on every call, so the start and stop pairing holds only if calls never
        // get out of step.
        if (!mIsStartedPrinting) {
            mIsStartedPrinting = true;
            mThreadMonitorTask.startMonitor(info);
        } else {
            mIsStartedPrinting = false;
            mThreadMonitorTask.stopMonitor();
        }
    }

    /**
     * ui线程监控处理类
     */
    public static class UiThreadMonitorHandler extends AbstractMonitorHandler {
        /**
         * 构造函数
         */
        protected UiThreadMonitorHandler() {
            super(null, null, null);
        }

        @Override
        public boolean check(@NonNull Thread monitorThread, long checkTime, long monitorCheckTime) {
            if (monitorCheckTime <= 0) {
                return false;
            }
            // Counts the check intervals elapsed since the begin time: with a 200 ms interval and
            // 1000 ms elapsed it is 5, which both saves a stack and logs it.
            int monitorCount = (int) ((checkTime - getBeginTime()) / monitorCheckTime);
            if (monitorCount % 5 == 0) {    // every 5 times to save thread stack
                saveDumpStackTraceInfo(monitorThread);
            }
            // Release builds keep the periodic stack saves but skip logging.
            if (LogUtil.isReleaseVersion()) {
                return true;
            }
            if (monitorCount <= 5) { // first 5 times, print main thread stack every time,
                LogUtil.w(mTag, getStackTrace(Looper.getMainLooper().getThread(), monitorCount, 10));
                return true;
            }
            // after that, print main thread stack every 3 times
            if ((monitorCount - 5) % 3 == 0) {
                // Beyond five, only counts 8, 11, 14 and so on reach this log.
                LogUtil.w(mTag, getStackTrace(Looper.getMainLooper().getThread(), monitorCount, 10));
            }
            return true;
        }

        @Override
        public void end(@NonNull Thread monitorThread, @Nullable Throwable throwable, long endTime, long monitorCheckTime) {
            if (monitorCheckTime <= 0) {
                return;
            }
            long dispatchTime = endTime - getBeginTime();
            // Durations up to 100 ms are not logged, and above that the log level rises with the
            // time, so 400 ms goes to info.
            if (dispatchTime <= 100L) {
                return;
            }
            if (dispatchTime > 500) {
                LogUtil.w(mTag, "Suspected block msg:", dispatchTime, ", ", getMessageInfo());
                return;
            }
            if (dispatchTime > 300L) {
                LogUtil.i(mTag, "Suspected block msg:", dispatchTime, ", ", getMessageInfo());
                return;
            }
            LogUtil.d(mTag, "Suspected block msg:", dispatchTime, ", ", getMessageInfo());
        }
    }
}
