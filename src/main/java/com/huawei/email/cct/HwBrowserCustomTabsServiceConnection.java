/*
 * Passes custom-tabs service connect and disconnect events on to a callback held only through a
 * WeakReference, so this connection never keeps the callback alive. HwCustomTabsHelper holds the
 * callback strongly in its mCallback field, which keeps it reachable while bound.
 */
package com.huawei.email.cct;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Callbacks for the hwbrowser service status
 */
public class HwBrowserCustomTabsServiceConnection extends CustomTabsServiceConnection {
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    public interface ServiceConnectionCallback {
        void onServiceConnected(CustomTabsClient client);

        void onServiceDisconnected();
    }

    public HwBrowserCustomTabsServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName,
                                               CustomTabsClient customTabsClient) {
        // get() returns null once the callback has been collected; the event is then dropped and
        // the client is not passed on.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) {
            connectionCallback.onServiceConnected(customTabsClient);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Same weak lookup as above; a collected callback simply misses the disconnect.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) {
            connectionCallback.onServiceDisconnected();
        }
    }
}
