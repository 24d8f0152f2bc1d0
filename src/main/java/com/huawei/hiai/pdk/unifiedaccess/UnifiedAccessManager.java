/*
 * Starts a background HandlerThread named after the class when constructed and builds a Handler on
 * its looper.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.hiai.pdk.utils.HiAILog;

import java.util.concurrent.Executors;

public class UnifiedAccessManager {
    private static final String TAG = UnifiedAccessManager.class.getSimpleName();

    private HandlerThread mHandlerThread = null;

    public UnifiedAccessManager() {
        Executors.newFixedThreadPool(10);
        createHandlerThread();
    }

    private void createHandlerThread() {
        HiAILog.i(TAG, "createHandlerThread");
        // A thread is created only when none exists or the previous one has died, so a second call
        // while it runs keeps the current thread.
        if (mHandlerThread == null || !mHandlerThread.isAlive()) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            Handler mHandler = new Handler(mHandlerThread.getLooper());
        }
    }
}
