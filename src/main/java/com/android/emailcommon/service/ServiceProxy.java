package com.android.emailcommon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;

/**
 * Binds a service for one task at a time: the task runs on a worker thread once connected, then
 * the service is unbound. Callers that need a result wait with waitForCompletion().
 */
public abstract class ServiceProxy {
    private static final String TAG = "ServiceProxy";
    /** How long waitForCompletion waits, in seconds. */
    private static final int DEFAULT_TIMEOUT = 45;

    protected final Context mContext;
    protected final Intent mIntent;
    private final ServiceConnection mConnection = new ProxyConnection();
    private ProxyTask mTask;
    private String mName = " unnamed";
    private long mStartTime;
    private boolean mTaskSet = false;
    private boolean mTaskCompleted = false;

    /** The intent of a service of this app, by its action suffix. */
    public static Intent getIntentForEmailPackage(Context context, String actionName) {
        return new Intent(context.getPackageName() + ".intent.action." + actionName)
                .setPackage(context.getPackageName());
    }

    public ServiceProxy(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    /** Called on connection with the service's binder, before the task runs. */
    public abstract void onConnected(IBinder binder);

    private class ProxyConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            onConnected(service);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mTask.run();
                    } catch (RemoteException | RuntimeException e) {
                        LogUtils.error(TAG, "RemoteException thrown running " + mName + ": " + e);
                    } finally {
                        try {
                            mContext.unbindService(mConnection);
                        } catch (RuntimeException e) {
                            LogUtils.error(TAG, "RuntimeException when trying to unbind from service");
                        }
                    }
                    synchronized (mConnection) {
                        mTaskCompleted = true;
                        mConnection.notifyAll();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.debug(TAG, "Disconnected: " + name + " for " + mName);
        }
    }

    /** Binds the service to run task; a proxy runs one task only. */
    protected boolean setTask(ProxyTask task, String name) throws IllegalStateException {
        if (mTaskSet) {
            throw new IllegalStateException("Cannot call setTask twice on the same ServiceProxy.");
        }
        mTaskSet = true;
        mName = name;
        mTask = task;
        mStartTime = System.currentTimeMillis();
        return mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** Waits (not on the main thread) until the task is done or the timeout passes. */
    protected void waitForCompletion() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            LogUtils.warn(TAG, "waitForCompletion called on the main thread for " + mName);
            return;
        }
        synchronized (mConnection) {
            long deadline = mStartTime + DEFAULT_TIMEOUT * 1000L;
            while (!mTaskCompleted) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    LogUtils.warn(TAG, mName + " timed out");
                    break;
                }
                try {
                    mConnection.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
