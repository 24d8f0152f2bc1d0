/*
 * Holds one shared Android Context for the process. Only the first init call stores a context, and
 * getContext returns null until then.
 */
package com.huawei.pluginresources;

import android.content.Context;

import androidx.annotation.NonNull;

public final class AppHolder {

    private static final AppHolder INSTANCE = new AppHolder();
    private Context mContext;

    private AppHolder() {
    }

    public static AppHolder getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     *
     * @param context app上下文
     */
    public void init(@NonNull Context context) {
        // The null check runs before the already-set check, so a null context throws even after a
        // context is stored.
        if (context == null) {
            throw new IllegalArgumentException("InitAppContextFailed");
        }
        if (mContext != null) {
            return;
        }
        mContext = context;
    }

    /**
     * 获取上下文
     */
    @NonNull
    public Context getContext() {
        return mContext;
    }
}
