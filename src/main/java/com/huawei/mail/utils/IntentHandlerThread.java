package com.huawei.mail.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.android.baseutils.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles intents one after another on a background handler thread, which quits
 * once the last sent intent has been handled.
 */
public abstract class IntentHandlerThread {
    private static final String TAG = "IntentHandlerThread";

    private volatile Handler mHandler;

    /**
     * Each sent message takes the next "what" value. The thread quits only when the handled
     * message carries the latest value, meaning nothing newer is queued.
     */
    private AtomicInteger mLastMessageWhat = new AtomicInteger(0);

    private volatile HandlerThread mHandlerThread;

    private String mName;

    public IntentHandlerThread() {

        ensureHandlerThread();
        mName = IntentHandlerThread.this.getClass().getSimpleName();
    }

    /**
     * Queue an intent for handling on the background thread.
     *
     * @param intent intent
     */
    public synchronized void sendIntent(Intent intent) {
        if (intent == null) {
            LogUtils.warn(TAG, "sendIntent intent is invalidation !");
            return;
        }
        // Recreates the thread and handler if an earlier stopSelf quit them.
        ensureHandlerThread();
        Message m = mHandler.obtainMessage(mLastMessageWhat.incrementAndGet(), intent);
        LogUtils.info(TAG, mName + " sendIntent " + m.what);
        mHandler.sendMessage(m);
    }

    private void ensureHandlerThread() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mHandler = new InternalHandler(mHandlerThread.getLooper());
        }
    }

    /**
     * Synchronized with sendIntent, so no send can land between the check and the quit. Example:
     * sends 1 and 2; handling 1 sees latest 2 and keeps running; handling 2 quits and resets the
     * counter to 0.
     */
    private synchronized void stopSelf(int msgWhat) {
        LogUtils.info(TAG, mName + " stopSelf " + mLastMessageWhat.get() + ", msg.what = " + msgWhat);
        if (msgWhat == mLastMessageWhat.get()) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
            mHandler = null;
            mLastMessageWhat.set(0);
        }
    }

    /**
     * Use the onHandleIntent (Intent intent) method to handle the task of the asynchronous request
     *
     * @param intent intent
     */
    protected abstract void onHandleIntent(Intent intent);

    private final class InternalHandler extends Handler {
        InternalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtils.info(TAG, " handleMessage " + msg.what);
            Object obj = msg.obj;
            if (obj instanceof Intent) {
                onHandleIntent((Intent) obj);
            }
            // Called even for a non-Intent payload, so the last message still ends the thread.
            stopSelf(msg.what);
        }
    }

}
