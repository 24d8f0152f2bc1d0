/*
 * A bound service that does no work: each lifecycle callback logs and defers to Service. onBind
 * returns null, so a client that binds gets no interface to call. It gives components something to
 * bind to without any behaviour.
 */
package com.android.mail.compose;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.baseutils.LogUtils;

public class EmptyService extends Service {
        @Override
        public void onCreate() {
                LogUtils.debug("EmptyService", "onCreate");
                super.onCreate();
        }

        @Override
        public IBinder onBind(final Intent intent) {
                LogUtils.info("EmptyService", "onBind->" + LogUtils.getActionFromIntent(intent));
                return null;
        }

        @Override
        public boolean onUnbind(final Intent intent) {
                LogUtils.debug("EmptyService", "onUnbind->" + LogUtils.getActionFromIntent(intent));
                return super.onUnbind(intent);
        }

    @Override
    public void onDestroy() {
        LogUtils.debug("EmptyService", "onDestroy");
        super.onDestroy();
    }
}
