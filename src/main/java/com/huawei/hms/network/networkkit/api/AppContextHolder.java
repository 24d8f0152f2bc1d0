/*
 * Holds one process-wide Android Context. getInstance lazily creates the single instance under the
 * class lock, while setContext and getContext read and write the field without locking, so
 * getContext returns null until setContext has been called.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

public final class AppContextHolder {
    private static AppContextHolder instance;
    private Context context;

    private AppContextHolder() {

    }

    public static synchronized AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }
}
